/*
 * Drives the shared plug-in singleton under Robolectric and checks the lines it sends back through
 * UnityPlayer.messages. A plug-in call only queues its work. received() idles the main looper so
 * the results arrive, then drains the list so the next check starts empty. initialize() asserts
 * the single success line, so every later check sees only the action's own result.
 */
package com.solrivex.cryptoplatformbridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in keeps its client between calls, so the test with no client runs first and every
 * other test makes the client it needs.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityRecaptchaPluginTest
{
  private final UnityRecaptchaPlugin plugin = UnityRecaptchaPlugin.INSTANCE;
  private Activity activity;

  @Before
  public void setUp()
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The list is static and outlives each test, so clearing it here keeps one test's messages out
    // of the next.
    UnityPlayer.messages.clear();
  }

  /** Runs what the calls launched and returns the messages Unity received, clearing them. */
  private List<String> received()
  {
    // The results are delivered by tasks on the main looper; without idling, the list would still
    // be empty.
    shadowOf(getMainLooper()).idle();
    // Copied before the clear, so the returned list keeps the messages.
    List<String> messages = List.copyOf(UnityPlayer.messages);
    UnityPlayer.messages.clear();
    return messages;
  }

  private void initialize(String siteKey)
  {
    plugin.initializeRecaptchaClient(activity.getApplication(), activity, siteKey);
    assertEquals(List.of("NativeMessageReceiver OnInitializeRecaptchaComplete success"), received());
  }

  @Test
  public void a_actionsBeforeAnyClientSendNothing()
  {
    plugin.executeLoginAction(activity);
    plugin.executeSignUpAction(activity);
    plugin.executeCustomAction(activity, "buy_coins");
    assertEquals(List.of(), received());
  }

  @Test
  public void b_initializeSucceedsUnlessTheSiteKeyIsBlank()
  {
    // A single space counts as blank, so this call fails and the valid key that follows succeeds.
    plugin.initializeRecaptchaClient(activity.getApplication(), activity, " ");
    assertEquals(List.of("NativeMessageReceiver OnInitializeRecaptchaFailed Site key is blank"), received());
    initialize("site-key");
  }

  @Test
  public void c_loginGivesItsToken()
  {
    initialize("site-key");
    plugin.executeLoginAction(activity);
    assertEquals(List.of("NativeMessageReceiver OnRecaptchaActionSuccess uiYjy97654X6xtuK7C_tQbqffIQKauEoJ-xBHb-bPJA"),
        received());
  }

  @Test
  public void d_signUpGivesItsToken()
  {
    initialize("site-key");
    plugin.executeSignUpAction(activity);
    assertEquals(List.of("NativeMessageReceiver OnRecaptchaActionSuccess kd57adI2h0qDLr6r4a_uBWfqvHYxU23NfhQTTRjVCJk"),
        received());
  }

  @Test
  public void e_customActionGivesItsTokenOrTheRefusal()
  {
    initialize("site-key");
    plugin.executeCustomAction(activity, "buy_coins");
    // The space and '!' fall outside the letters, '/' and '_' that an action name may use. This
    // call fails while the first succeeds, and the two results arrive in call order.
    plugin.executeCustomAction(activity, "buy coins!");
    assertEquals(List.of("NativeMessageReceiver OnRecaptchaActionSuccess 1Bf1g3NqPWTm3ugA2UCMTI7bzy-LrVOLwUVIUemzpWU",
        "NativeMessageReceiver OnRecaptchaActionFailed Invalid action name: 'buy coins!'"), received());
  }
}
