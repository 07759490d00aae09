// Stand-in for React Native (react-android cannot run off a device: its bridge and maps are native code).
// The JS side: every call on a JS module is recorded in order and handed to the listeners that host
// code (the example, the tests) registers to play the JS app.
package com.facebook.react.bridge;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CatalystInstance {
  /** One call from native code into JS: module, method and arguments. */
  public static final class JSCall {
    public final String module;
    public final String method;
    public final List<Object> arguments;

    JSCall(String module, String method, Object[] arguments) {
      this.module = module;
      this.method = method;
      this.arguments = arguments == null ? List.of() : Arrays.asList(arguments);
    }

    @Override
    public String toString() {
      return module + "." + method + arguments;
    }
  }

  public interface JSListener {
    void onJSCall(JSCall call);
  }

  private final List<NativeModule> nativeModules;
  private final List<JSCall> jsCalls = new ArrayList<>();
  private final List<JSListener> jsListeners = new ArrayList<>();

  public CatalystInstance(List<NativeModule> nativeModules) {
    this.nativeModules = nativeModules;
  }

  public List<JSCall> getJSCalls() {
    return jsCalls;
  }

  public void addJSListener(JSListener listener) {
    jsListeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(jsInterface.getSimpleName(), args);
          }
          JSCall call = new JSCall(jsInterface.getSimpleName(), method.getName(), args);
          jsCalls.add(call);
          for (JSListener listener : new ArrayList<>(jsListeners)) {
            listener.onJSCall(call);
          }
          return null;
        });
  }

  public NativeModule getNativeModule(String moduleName) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(moduleName)) {
        return module;
      }
    }
    return null;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }
}
