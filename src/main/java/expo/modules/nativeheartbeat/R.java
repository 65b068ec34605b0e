package expo.modules.nativeheartbeat;

public final class R {
  private R() {}
}
