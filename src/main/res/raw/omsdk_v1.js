// Stand-in for the OM SDK service script (omsdk-v1.js), which is not rebuilt here. It defines the
// global the ad creatives look for and records session events locally.
(function (global) {
  if (global.omidBridge) return;
  var events = [];
  global.omidBridge = {
    publishEvent: function (name, data) { events.push({ name: name, data: data, time: Date.now() }); },
    events: function () { return events.slice(); }
  };
})(typeof window !== 'undefined' ? window : this);
