/*
 * Dagger Hilt base for DatabaseDebugFragment that gives the fragment a component-aware context and
 * runs injection once. Either attach callback wraps the host context in a
 * ViewComponentManager.FragmentContextWrapper and then calls inject. getContext and the layout
 * inflater both hand out that wrapper, so code and views that use them resolve through the
 * fragment's component. The FragmentComponentManager is created on first use and then shared by
 * generatedComponent.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;

import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.flags.FragmentGetContextFix;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import kotlin.math.MathKt;
import dagger.hilt.internal.Preconditions;

public abstract class Hilt_DatabaseDebugFragment extends AbstractDebugFragment implements GeneratedComponentManagerHolder {
    private ContextWrapper componentContext;
    private final Object componentManagerLock = new Object();
    private boolean disableGetContextFix;
    /**
     * volatile, so the double-checked creation in componentManager hands other threads a fully
     * built manager.
     */
    private volatile FragmentComponentManager componentManager;
    /**
     * Guards inject, because one attach in AndroidX runs both onAttach overloads.
     */
    private boolean injected;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // Attaching again to a different activity fails here, because the wrapper built on the
        // first attach would still point at the old context.
        Preconditions.checkState(
                contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        );
        this.initializeComponentContext();
        this.inject();
    }

    public final FragmentComponentManager componentManager() {
        // The second null check inside the lock stops two threads from both creating a manager.
        if (this.componentManager == null) {
            Object lock = this.componentManagerLock;
            synchronized (lock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        FragmentComponentManager manager = this.componentManager;
        return manager;
    }

    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return this.componentManager().generatedComponent();
    }

    @Override
    public Context getContext() {
        // Before attach the base context is null; unless the fix is disabled, this returns null
        // instead of wrapping it.
        if (super.getContext() == null && !this.disableGetContextFix) {
            return null;
        } else {
            this.initializeComponentContext();
            return this.componentContext;
        }
    }

    private void initializeComponentContext() {
        if (this.componentContext == null) {
            this.componentContext = new ViewComponentManager.FragmentContextWrapper(super.getContext(), this);
            // The wrapper is built only once and reused on later attaches, which is why
            // onAttach(Activity) checks that the activity matches.
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return MathKt.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public void inject() {
        if (!this.injected) {
            this.injected = true;
            DatabaseDebugFragment_GeneratedInjector injector;
            injector = (DatabaseDebugFragment_GeneratedInjector) this.generatedComponent();
            DatabaseDebugFragment fragment = (DatabaseDebugFragment) this;
            injector.getClass();
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle saveInstanceState) {
        LayoutInflater inflater;
        inflater = super.onGetLayoutInflater(saveInstanceState);
        // Cloning the inflater with the wrapper makes views inflated by this fragment see the
        // component context.
        return inflater.cloneInContext(new ViewComponentManager.FragmentContextWrapper(inflater, this));
    }

    @Override
    public void onMenuClosed(Menu menu) {
    }

    @Override
    public void onPrepareMenu(Menu menu) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.initializeComponentContext();
        this.inject();
    }
}
