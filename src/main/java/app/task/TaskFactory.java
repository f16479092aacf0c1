package app.task;

import dagger.internal.Factory;
import javax.inject.Provider;
import config.Config;
import handler.Handler;

import java.util.concurrent.Executor;

/**
 * Builds a Task by drawing one value from each of the four providers on every get call.
 */
public final class TaskFactory implements Factory<Task> {
  /**
   * The four providers are stored as given and read only inside get.
   */
  private final Provider<Executor> executorProvider;
  private final Provider<Config> configProvider;
  private final Provider<Clock> clockProvider;
  private final Provider<Handler> handlerProvider;


  public TaskFactory(Provider<Executor> executorProvider, Provider<Config> configProvider, Provider<Clock> clockProvider, Provider<Handler> handlerProvider) {
    this.executorProvider = executorProvider;
    this.configProvider = configProvider;
    this.clockProvider = clockProvider;
    this.handlerProvider = handlerProvider;
  }

  /**
   * Static alternative to the constructor; it only wraps the providers without calling them.
   */
  public static TaskFactory create(Provider<Executor> executorProvider, Provider<Config> configProvider, Provider<Clock> clockProvider, Provider<Handler> handlerProvider) {
    return new TaskFactory(executorProvider, configProvider, clockProvider, handlerProvider);
  }

  /**
   * Builds a Task from already-resolved values, bypassing the providers; get delegates here.
   */
  public static Task newInstance(Executor executor, Config config, Clock clock, Handler handler) {
    return new Task(executor, config, clock, handler);
  }

  @Override
  public Task get() {
    // Values are drawn in executor, config, clock, handler order, matching the Task constructor's
    // parameters.
    return newInstance(
        executorProvider.get(),
        configProvider.get(),
        clockProvider.get(),
        handlerProvider.get());
  }
}
