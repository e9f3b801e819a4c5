/*
 * Declares the component tree. The singleton application component installs the context module,
 * the services module and builder modules for its retained and service children. Retained leads to
 * activity, activity leads to fragment and view, and fragment leads to view-with-fragment. Each
 * builder module names its subcomponent and binds Hilt's generic builder type to that
 * subcomponent's Builder. Only three components extend an injector interface: ApplicationC,
 * ActivityC for MainActivity and ViewC for CamPreview.
 */
package com.evvovex.illuminus;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ApplicationComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class Illuminus_HiltComponents {
  /**
   * Acts only as a holder for the nested declarations and is never instantiated.
   */
  private Illuminus_HiltComponents() {
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(Illuminus_HiltComponents.ServiceC.Builder builder);
  }

  @Subcomponent
  public abstract static class ServiceC implements GeneratedComponent, ServiceComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(Illuminus_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installing ActivityCBuilderModule makes activity components children of the retained
   * component, not of the application component.
   */
  @Subcomponent(
      modules = Illuminus_HiltComponents.ActivityCBuilderModule.class
  )
  public abstract static class ActivityRetainedC implements GeneratedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint, ActivityRetainedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(Illuminus_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installs the default ViewModel factories and the activity module, plus the builder modules
   * that make fragment and view components its children.
   */
  @Subcomponent(
      modules = {
          DefaultViewModelFactories.ActivityModule.class,
          HiltWrapper_ActivityModule.class,
          Illuminus_HiltComponents.FragmentCBuilderModule.class,
          Illuminus_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements GeneratedComponent,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint, MainActivity_GeneratedInjector {
    // Extending ActivityComponentBuilder lets Hilt's activity manager build this component from
    // its generic builder type.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(Illuminus_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Fragments get default ViewModel factories and a builder for views created inside a fragment.
   */
  @Subcomponent(
      modules = {
          DefaultViewModelFactories.FragmentModule.class,
          Illuminus_HiltComponents.ViewWithFragmentCBuilderModule.class
      }
  )
  public abstract static class FragmentC implements GeneratedComponent,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(Illuminus_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  @Subcomponent
  public abstract static class ViewWithFragmentC implements GeneratedComponent, ViewWithFragmentComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @Module(
      subcomponents = Illuminus_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(Illuminus_HiltComponents.ViewC.Builder builder);
  }

  @Subcomponent
  public abstract static class ViewC implements CamPreview_GeneratedInjector, GeneratedComponent,
      ViewComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the application.
   */
  @Singleton
  @Component(
      modules = {
          ApplicationContextModule.class, Illuminus_HiltComponents.ActivityRetainedCBuilderModule.class, Illuminus_HiltComponents.ServiceCBuilderModule.class, ServicesModule.class
      }
  )
  public abstract static class ApplicationC implements Illuminus_GeneratedInjector,
      HiltWrapper_ActivityRetainedComponentManager_LifecycleComponentBuilderEntryPoint,
      ApplicationComponent, ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      GeneratedComponent {
  }
}
