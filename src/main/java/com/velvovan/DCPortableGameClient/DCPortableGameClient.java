package com.velvovan.DCPortableGameClient;

import android.app.Activity;

/**
 * The app's main activity, the one the game runs in, and the one that tapping a local notification
 * opens (with extra "NotifyUserData" when the game gave userData). A plain stand-in: the game
 * engine that it hosts is not part of this code.
 */
public class DCPortableGameClient extends Activity {
}
