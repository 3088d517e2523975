/*
 * The start runner (README, "Start"): starts the real MainActivity on the Robolectric tablet and
 * plays the page with the calls and host actions of the file named by -Dcalls.
 */
package com.dorvalia.nixaroq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void run() throws Exception {
    Tablet tablet = new Tablet();
    // Both event listeners are registered before the first step, so connectivity and mode events
    // show up in the printed output from the start.
    for (String eventName : new String[] {"connectivityChanged", "deviceModeChanged"}) {
      tablet.post("NixaroqDistribution", "addListener", new JSONObject().put("eventName", eventName));
    }
    // Callback ids of calls whose reply has not arrived yet.
    List<String> unanswered = new ArrayList<>();
    // Passing null for bars makes show print the starting bar state unconditionally.
    show(tablet, null);
    // Each non-blank line of the file named by -Dcalls is one step: a keyword, a picker path or a
    // JSON bridge call.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      // The bar state before the step, so show prints the bars line only when the step changed it.
      Boolean bars = tablet.barsHidden();
      switch (line.trim()) {
        case "back": tablet.activity.getOnBackPressedDispatcher().onBackPressed(); break;
        case "pause": tablet.controller.pause(); break;
        case "resume": tablet.controller.resume(); break;
        case "cancel": tablet.pick(null); break;
        default:
          // Any line that is not a keyword and does not start with "{" is taken as a file path to
          // answer the open document picker with.
          if (!line.trim().startsWith("{")) {
            tablet.pick(line.trim());
            break;
          }
          JSONObject call = new JSONObject(line);
          // The call line must carry pluginId and methodName; options defaults to an empty object.
          // The id is kept so its reply can be waited for.
          unanswered.add(tablet.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options")));
      }
      // A call still waiting after a second, such as an export at the picker, is shown later.
      unanswered.removeIf(callbackId -> {
        // Ids that get an answer are dropped, and the rest are tried again after every later step.
        // The lambda wraps checked exceptions because removeIf's predicate cannot throw them.
        try { return tablet.reply(callbackId, 100) != null; } catch (Exception failure) { throw new RuntimeException(failure); }
      });
      show(tablet, bars);
    }
  }

  private static void show(Tablet tablet, Boolean bars) throws Exception {
    // Prints only the scripts sent since the last read, so each one appears once.
    for (String script : tablet.sent()) System.out.println("page <- " + script);
    if (bars == null || bars != tablet.barsHidden()) System.out.println("tablet: system bars " + (tablet.barsHidden() ? "hidden" : "shown"));
    if (ShadowToast.getLatestToast() != null) System.out.println("tablet: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    // Clearing the toast stops the same one from being printed again at the next step.
    ShadowToast.reset();
    // Drains every activity started since the last step.
    for (Intent started; (started = shadowOf(tablet.activity).getNextStartedActivity()) != null; ) {
      System.out.println("tablet: started " + started.getAction());
    }
    if (Tablet.PrintService.document != null) {
      System.out.println("print service: " + Tablet.PrintService.pages + " page(s) laid out, wrote " + Tablet.PrintService.written + ": " + new String(Files.readAllBytes(Tablet.PrintService.document.toPath())).replace('\n', ' '));
      // Cleared so the same print job is not reported again at the next step.
      Tablet.PrintService.document = null;
    }
    byte[] printed = Tablet.printed();
    if (printed.length > 0) {
      StringBuilder hex = new StringBuilder();
      // Masking with 255 prints each byte as unsigned, so 0xAA shows as "aa" rather than a
      // negative value.
      for (byte item : printed) hex.append(String.format(" %02x", item & 255));
      System.out.println("printer " + Tablet.PRINTER + " received " + printed.length + " bytes:" + hex);
    }
  }
}
