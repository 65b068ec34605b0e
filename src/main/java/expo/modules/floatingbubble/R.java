package expo.modules.floatingbubble;

public final class R {
  private R() {}
}
