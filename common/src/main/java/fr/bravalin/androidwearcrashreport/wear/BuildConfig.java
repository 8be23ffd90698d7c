package fr.bravalin.androidwearcrashreport.wear;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public final class BuildConfig {
  // Switches set by the backbone runtime to enable entry and exception tracing
  @OnEnterToggle
  private static boolean $ON_ENTER_TOGGLE;
  @OnThrowToggle
  private static boolean $ON_THROW_TOGGLE;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.bravalin.androidwearcrashreport.wear";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  static {
    RT.onClassInit(BuildConfig.class, 4230152449345036080L, 4230152449345036080L);
  }

  public BuildConfig() {
    try {
      if ($ON_ENTER_TOGGLE) {
        RT.onEnter(-2371781257593063435L, null);
      }
      return;
    } catch (Throwable e) {
      if ($ON_THROW_TOGGLE) {
        RT.onThrow(e, -2371781257593063435L, null);
      }
      throw e;
    }
  }
}
