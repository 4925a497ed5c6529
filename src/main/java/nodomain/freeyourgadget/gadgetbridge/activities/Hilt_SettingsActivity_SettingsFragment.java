/*
 * Injects dependencies into the settings fragment and routes its context through a
 * ViewComponentManager.FragmentContextWrapper bound to this fragment. Both onAttach overloads call
 * super.onAttach first, then initializeComponentContext, then inject, so the wrapper exists before
 * the component is built from it. The component manager is created lazily and shared across
 * threads. Injection runs at most once and fills the themeRepository field of
 * SettingsActivity.SettingsFragment from the singleton component's provider.
 */
package nodomain.freeyourgadget.gadgetbridge.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import kotlin.math.MathKt;
import dagger.hilt.internal.Preconditions;

import nodomain.freeyourgadget.gadgetbridge.DaggerGBApplication_HiltComponents_SingletonC$FragmentCImpl;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository;

public abstract class Hilt_SettingsActivity_SettingsFragment extends AbstractPreferenceFragment implements GeneratedComponentManagerHolder {
    public ViewComponentManager.FragmentContextWrapper componentContext;
    /**
     * Volatile so the double-checked creation in generatedComponent publishes a fully built
     * manager to other threads.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    /**
     * Set from the host context when the wrapper is first built. When true, getContext returns the
     * wrapper even after super.getContext() has become null.
     */
    public boolean disableGetContextFix = false;
    /**
     * Guards inject so that a second onAttach call does not overwrite the field.
     */
    public boolean injected = false;

    @Override // dagger.hilt.internal.GeneratedComponentManager
    public final Object generatedComponent() {
        // The unlocked check skips the lock once the manager exists. The check inside the lock
        // stops two threads from each creating a manager.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override // androidx.fragment.app.Fragment
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return MathKt.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Activity activity) {
        boolean attachedToSameActivity = true;
        super.onAttach(activity);
        ViewComponentManager.FragmentContextWrapper contextWrapper = this.componentContext;
        // On the first attach componentContext is null, so the check passes. A later attach passes
        // only if the activity found behind the existing wrapper is this same activity.
        if (contextWrapper != null && FragmentComponentManager.findActivity(contextWrapper) != activity) {
            attachedToSameActivity = false;
        }
        Preconditions.checkState(attachedToSameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        // A no-op when the wrapper already exists, so reattaching to the same activity keeps the
        // original wrapper.
        initializeComponentContext();
        inject();
    }

    @Override // androidx.fragment.app.Fragment
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Clones the inflater so that views inflated by this fragment receive the wrapper as their
        // context.
        return inflater.cloneInContext(new ViewComponentManager.FragmentContextWrapper(inflater, this));
    }

    @Override // androidx.fragment.app.Fragment
    public final Context getContext() {
        // Returns null when the fragment has no host context, unless the fix flag asks for the
        // wrapper to be returned anyway.
        if (super.getContext() != null || this.disableGetContextFix) {
            initializeComponentContext();
            return this.componentContext;
        }
        return null;
    }

    public final void initializeComponentContext() {
        if (this.componentContext == null) {
            Context context = super.getContext();
            this.componentContext = new ViewComponentManager.FragmentContextWrapper(context, this);
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(context);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        inject();
    }

    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            // Sets the flag before resolving dependencies. The casts assume the component is the
            // FragmentCImpl and that this object is a SettingsActivity.SettingsFragment; any other
            // subclass would throw ClassCastException.
            SettingsActivity_SettingsFragment_GeneratedInjector injector = (SettingsActivity_SettingsFragment_GeneratedInjector) generatedComponent();
            ((SettingsActivity.SettingsFragment) this).themeRepository = (ThemeRepository) ((DaggerGBApplication_HiltComponents_SingletonC$FragmentCImpl) injector).singletonCImpl.bindThemeRepositoryProvider.get();
        }
    }
}
