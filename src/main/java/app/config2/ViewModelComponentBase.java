package app.config2;

import components.ViewModelComponent;

import generated.GeneratedComponent;

import viewmodels.HiltViewModelFactory;

/**
 * Base type for the per-ViewModel component and its factory entry point.
 */
public abstract class ViewModelComponentBase implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint,
    GeneratedComponent {
}
