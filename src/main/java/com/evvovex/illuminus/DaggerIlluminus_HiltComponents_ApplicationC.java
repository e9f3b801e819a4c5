/*
 * Builds and holds the application-wide object graph, and hands out builders for the retained,
 * activity, fragment, view and service scopes nested beneath it. Five shared objects (camera
 * manager, renderer, filter, bus, capture) each live in a volatile field that starts as a
 * MemoizedSentinel. The first request creates the object under double-checked locking, and every
 * later request returns the cached one. Creating the bus first pulls the renderer and the filter,
 * and creating the capture pulls the application context and the bus. Activity injection fills
 * MainActivity with four of these objects and view injection fills CamPreview with two, so both
 * receive the same instances.
 */
package com.evvovex.illuminus;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Set;

public final class DaggerIlluminus_HiltComponents_ApplicationC extends Illuminus_HiltComponents.ApplicationC {
  /**
   * Supplies the application context to the renderer and capture factories each time one of them
   * is first created.
   */
  private final ApplicationContextModule applicationContextModule;

  /**
   * A sentinel value means "not created yet". Once the getter stores the real object, volatile
   * makes that write visible to other threads on their next unsynchronized read, so the lock is
   * only taken while the value is still missing.
   */
  private volatile Object camManager = new MemoizedSentinel();

  private volatile Object camRenderer = new MemoizedSentinel();

  private volatile Object filter = new MemoizedSentinel();

  private volatile Object bus = new MemoizedSentinel();

  private volatile Object cameraCapture = new MemoizedSentinel();

  private DaggerIlluminus_HiltComponents_ApplicationC(
      ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Rejects null right away, so a missing context fails here rather than when the first object
     * is created.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder servicesModule(ServicesModule servicesModule) {
      // The argument is dropped, but null is still refused, so callers see the same failure on
      // null as with the context module.
      Preconditions.checkNotNull(servicesModule);
      return this;
    }

    public Illuminus_HiltComponents.ApplicationC build() {
      // Throws if applicationContextModule was never set. That makes the context module the one
      // required input to the component.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new DaggerIlluminus_HiltComponents_ApplicationC(applicationContextModule);
    }
  }

  /**
   * The application object has no injected members, so there is nothing to set.
   */
  @Override
  public void injectIlluminus(Illuminus illuminus) {
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedCBuilder();
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceCBuilder();
  }

  /**
   * Reads the field once without a lock. If it still holds the sentinel, the getter locks on that
   * sentinel object, re-reads, and only the first thread inside calls the factory. reentrantCheck
   * stores the result and rejects a conflicting instance if the field was already filled by a
   * nested call during creation.
   */
  private CamManager getCamManager() {
    Object local = camManager;
    if (local instanceof MemoizedSentinel) {
      // Each field has its own sentinel, so each binding has its own lock. Creating the filter
      // never blocks a thread that wants the camera manager.
      synchronized (local) {
        local = camManager;
        if (local instanceof MemoizedSentinel) {
          local = ServicesModule_ContributeCamManagerFactory.contributeCamManager();
          camManager = DoubleCheck.reentrantCheck(camManager, local);
        }
      }
    }
    return (CamManager) local;
  }

  private CamRenderer getCamRenderer() {
    Object local = camRenderer;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = camRenderer;
        if (local instanceof MemoizedSentinel) {
          // The renderer is the only object here, besides the capture, that needs the application
          // context.
          local = ServicesModule_ContributeCamRendererFactory.contributeCamRenderer(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
          camRenderer = DoubleCheck.reentrantCheck(camRenderer, local);
        }
      }
    }
    return (CamRenderer) local;
  }

  private Filter getFilter() {
    Object local = filter;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = filter;
        if (local instanceof MemoizedSentinel) {
          local = ServicesModule_FilterFactory.filter();
          filter = DoubleCheck.reentrantCheck(filter, local);
        }
      }
    }
    return (Filter) local;
  }

  private Bus getBus() {
    Object local = bus;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = bus;
        if (local instanceof MemoizedSentinel) {
          // Calls the renderer and filter getters while the bus lock is held, so their locks are
          // taken inside this one. Neither of them asks for the bus, so the locks never wait on
          // each other in a cycle.
          local = ServicesModule_BusFactory.bus(getCamRenderer(), getFilter());
          bus = DoubleCheck.reentrantCheck(bus, local);
        }
      }
    }
    return (Bus) local;
  }

  private CameraCapture getCameraCapture() {
    Object local = cameraCapture;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = cameraCapture;
        if (local instanceof MemoizedSentinel) {
          // Holding the capture lock, this calls getBus, which in turn may create the renderer and
          // the filter. The first capture request can therefore build four objects in one call.
          local = ServicesModule_ContributeCameraCaptureFactory.contributeCameraCapture(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), getBus());
          cameraCapture = DoubleCheck.reentrantCheck(cameraCapture, local);
        }
      }
    }
    return (CameraCapture) local;
  }

  private final class ActivityRetainedCBuilder implements Illuminus_HiltComponents.ActivityRetainedC.Builder {
    @Override
    public Illuminus_HiltComponents.ActivityRetainedC build() {
      // The retained component has no inputs and no state of its own; everything it provides comes
      // from the outer singletons.
      return new ActivityRetainedCImpl();
    }
  }

  private final class ActivityRetainedCImpl extends Illuminus_HiltComponents.ActivityRetainedC {
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder();
    }

    private final class ActivityCBuilder implements Illuminus_HiltComponents.ActivityC.Builder {
      private Activity activity;

      @Override
      public ActivityCBuilder activity(Activity activity) {
        // A null activity is refused here, and build() below also refuses an activity that was
        // never set.
        this.activity = Preconditions.checkNotNull(activity);
        return this;
      }

      @Override
      public Illuminus_HiltComponents.ActivityC build() {
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityCImpl(activity);
      }
    }

    private final class ActivityCImpl extends Illuminus_HiltComponents.ActivityC {
      /**
       * The activity is only required to be non-null by the builder; this component does not keep
       * it.
       */
      private ActivityCImpl(Activity activity) {
      }

      @Override
      public void injectMainActivity(MainActivity mainActivity) {
        injectMainActivity2(mainActivity);
      }

      @Override
      public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
        // No ViewModel factories are bound, so activities always get an empty set.
        return Collections.<ViewModelProvider.Factory>emptySet();
      }

      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentCBuilder();
      }

      @Override
      public ViewComponentBuilder viewComponentBuilder() {
        return new ViewCBuilder();
      }

      /**
       * Order matters only for creation. getCameraCapture runs second and builds the bus, which
       * builds the renderer and filter. The later renderer and filter calls then return those same
       * cached instances, so MainActivity shares them with the bus.
       */
      private MainActivity injectMainActivity2(MainActivity instance) {
        MainActivity_MembersInjector.injectCamManager(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getCamManager());
        MainActivity_MembersInjector.injectCapture(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getCameraCapture());
        MainActivity_MembersInjector.injectCamRenderer(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getCamRenderer());
        MainActivity_MembersInjector.injectFilter(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getFilter());
        return instance;
      }

      private final class FragmentCBuilder implements Illuminus_HiltComponents.FragmentC.Builder {
        private Fragment fragment;

        @Override
        public FragmentCBuilder fragment(Fragment fragment) {
          this.fragment = Preconditions.checkNotNull(fragment);
          return this;
        }

        @Override
        public Illuminus_HiltComponents.FragmentC build() {
          Preconditions.checkBuilderRequirement(fragment, Fragment.class);
          return new FragmentCImpl(fragment);
        }
      }

      /**
       * View builders follow the same rule as the activity builder: a non-null view is mandatory,
       * but ViewCImpl discards it.
       */
      private final class ViewCBuilder implements Illuminus_HiltComponents.ViewC.Builder {
        private View view;

        @Override
        public ViewCBuilder view(View view) {
          this.view = Preconditions.checkNotNull(view);
          return this;
        }

        @Override
        public Illuminus_HiltComponents.ViewC build() {
          Preconditions.checkBuilderRequirement(view, View.class);
          return new ViewCImpl(view);
        }
      }

      private final class ViewCImpl extends Illuminus_HiltComponents.ViewC {
        private ViewCImpl(View view) {
        }

        @Override
        public void injectCamPreview(CamPreview camPreview) {
          injectCamPreview2(camPreview);
        }

        /**
         * Hands CamPreview the same renderer and manager instances that MainActivity receives,
         * because both come from the outer component's caches.
         */
        private CamPreview injectCamPreview2(CamPreview instance) {
          CamPreview_MembersInjector.injectCamRenderer(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getCamRenderer());
          CamPreview_MembersInjector.injectCamManager(instance, DaggerIlluminus_HiltComponents_ApplicationC.this.getCamManager());
          return instance;
        }
      }

      private final class FragmentCImpl extends Illuminus_HiltComponents.FragmentC {
        private FragmentCImpl(Fragment fragment) {
        }

        @Override
        public Set<ViewModelProvider.Factory> getFragmentViewModelFactory() {
          // As with activities, fragments get no ViewModel factories.
          return Collections.<ViewModelProvider.Factory>emptySet();
        }

        @Override
        public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
          return new ViewWithFragmentCBuilder();
        }

        private final class ViewWithFragmentCBuilder implements Illuminus_HiltComponents.ViewWithFragmentC.Builder {
          private View view;

          @Override
          public ViewWithFragmentCBuilder view(View view) {
            this.view = Preconditions.checkNotNull(view);
            return this;
          }

          @Override
          public Illuminus_HiltComponents.ViewWithFragmentC build() {
            Preconditions.checkBuilderRequirement(view, View.class);
            return new ViewWithFragmentCImpl(view);
          }
        }

        /**
         * Nothing is injected in this scope, so the component only satisfies the builder contract.
         */
        private final class ViewWithFragmentCImpl extends Illuminus_HiltComponents.ViewWithFragmentC {
          private ViewWithFragmentCImpl(View view) {
          }
        }
      }
    }
  }

  /**
   * A service is required to build the component, but ServiceCImpl neither keeps it nor injects
   * anything into it.
   */
  private final class ServiceCBuilder implements Illuminus_HiltComponents.ServiceC.Builder {
    private Service service;

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public Illuminus_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(service);
    }
  }

  private final class ServiceCImpl extends Illuminus_HiltComponents.ServiceC {
    private ServiceCImpl(Service service) {
    }
  }
}
