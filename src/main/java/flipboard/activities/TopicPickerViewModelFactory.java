/*
 * Each call to newInstance creates a new TopicPickerActivity.TopicPickerViewModel around the given
 * BranchRepository; the private constructor keeps the class itself from being instantiated.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

/**
 * Makes TopicPickerActivity.TopicPickerViewModel for the graph's view model map.
 */
public final class TopicPickerViewModelFactory {
  public static TopicPickerActivity.TopicPickerViewModel newInstance(BranchRepository branchRepository) {
    return new TopicPickerActivity.TopicPickerViewModel(branchRepository);
  }

  private TopicPickerViewModelFactory() {
  }
}
