package expo.modules.fullscreencall;

public final class R {
  private R() {}
}
