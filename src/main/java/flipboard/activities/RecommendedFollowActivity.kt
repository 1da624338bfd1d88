/*
 * Shows a proposal to follow a user's section during first launch, built from stored branch
 * properties. When properties are present, the activity binds the name, avatar and proposition
 * text, then wires the follow and skip buttons. Follow adds the section to
 * FirstLaunchTopics.selectedTopics and skip removes any matching topic. Both then continue the
 * first-launch flow and record an exit event. When no properties are stored, it logs the error and
 * finishes with a cancelled result.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.flipboard.data.models.BranchProperties
import core.R
import firstlaunch.FirstLaunchTopics
import flipboard.gui.lazyDimenFromContext
import flipboard.gui.section.AvatarDrawables
import flipboard.model.TopicInfo
import app.ads2.ImageManager
import util.logNonFatal

class RecommendedFollowActivity : BaseActivity() {
    private val viewModel: RecommendedFollowViewModel by viewModels()

    lateinit var branchProperties: BranchProperties
    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView
    private val avatarSize by lazyDimenFromContext(R.dimen.recommended_follow_avatar_size)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommended_follow)
        loadingView = findViewById(R.id.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(R.id.recommended_follow_activity_name_view)
        avatarView = findViewById(R.id.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(R.id.recommended_follow_activity_proposition_view)
        skipButton = findViewById(R.id.recommended_follow_activity_skip_view)
        followButton = findViewById(R.id.recommended_follow_activity_follow_button)
        val properties = viewModel.loadBranchProperties(this)
        if (properties == null) {
            // Returning here leaves the buttons without listeners, and no enter event is sent.
            onBranchError(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }
        bindProperties(properties)
        followButton.setOnClickListener { onFollowClicked(properties) }
        skipButton.setOnClickListener { onSkipClicked(properties) }
        viewModel.trackEnter()

    }

    private fun bindProperties(properties: BranchProperties) {
        branchProperties = properties
        loadingView.isVisible = false
        followButton.isVisible = true
        skipButton.isVisible = true
        // Only the first space-separated word goes into the proposition and the default avatar. A
        // name without spaces is used whole, and an empty name gives an empty string.
        val maskedUserName = properties.userName.split(" ").first()
        userTitleView.text = properties.userName
        followPropositionView.text = String.format(getString(R.string.recommended_follow_proposition), maskedUserName, properties.sectionTitle)
        // Without an image URL, a default avatar is drawn from that first word at the avatar
        // dimension size; otherwise the URL is loaded with a circle crop.
        if (properties.userImageUrl == null) {
            val textDrawable = AvatarDrawables.defaultAvatar(this, maskedUserName, avatarSize)
            avatarView.setImageDrawable(textDrawable)
        } else {
            ImageManager.newBuilder(this).loadUrl(properties.userImageUrl).circleCrop().loadIntoImageView(avatarView)
        }
    }

    private fun onBranchError(e: Throwable) {
        logNonFatal(e)
        e.printStackTrace()
        val intent = Intent()
        // The cancelled result carries branch_failure set to true, so the caller can tell this
        // exit path apart.
        intent.putExtra("branch_failure", true)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun getUsageName(): String = "recommended_follow_on_first_launch_activity"

    private fun onFollowClicked(branchProperties: BranchProperties) {
        // Only the follow path sets a result code, 2; skip leaves the result as it was.
        setResult(2)
        // selectedTopics is copied, changed and assigned back rather than edited in place.
        val topicList = FirstLaunchTopics.selectedTopics.toMutableList()
        topicList.add(TopicInfo(branchProperties.userFromSectionId, null, true))
        FirstLaunchTopics.selectedTopics = topicList
        FirstLaunchTopics.continueFlow(this@RecommendedFollowActivity)
        viewModel.trackExit(true)
    }

    private fun onSkipClicked(branchProperties: BranchProperties) {
        val topicList = FirstLaunchTopics.selectedTopics.toMutableList()
        // Every topic with this section id is removed, so skipping also undoes an earlier follow
        // of the same section. When nothing matches, the list is assigned back unchanged.
        topicList.removeIf { t -> t.remoteid == branchProperties.userFromSectionId }
        FirstLaunchTopics.selectedTopics = topicList
        FirstLaunchTopics.continueFlow(this@RecommendedFollowActivity)
        viewModel.trackExit(false)
    }

    companion object {
        /** Opens the screen (same as [launch]). */
        fun start(flipboardActivity: FlipboardActivity) = launch(flipboardActivity)

        fun launch(flipboardActivity: FlipboardActivity) {
            flipboardActivity.startActivity(Intent(flipboardActivity, RecommendedFollowActivity::class.java))
        }
    }
}
