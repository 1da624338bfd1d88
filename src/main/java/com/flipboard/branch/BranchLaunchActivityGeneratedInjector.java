/*
 * Member-injection hook the dependency graph implements to fill a BranchLaunchActivity's injected
 * fields.
 */
package com.flipboard.branch;

/**
 * The graph's injector of BranchLaunchActivity: fills its injected members.
 */
public interface BranchLaunchActivityGeneratedInjector {
  void injectBranchLaunchActivity(BranchLaunchActivity instance);
}
