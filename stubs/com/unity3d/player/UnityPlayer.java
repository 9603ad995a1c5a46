// Stand-in for the Unity engine's side of UnityPlayer.UnitySendMessage: it prints each message and
// keeps it in a list that tests and examples read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
  /** Each message as "gameObject method message". */
  public static final List<String> messages = new CopyOnWriteArrayList<>();

  public static void UnitySendMessage(String gameObject, String methodName, String message)
  {
    String line = gameObject + " " + methodName + " " + message;
    System.out.println("UnityPlayer: " + line);
    messages.add(line);
  }
}
