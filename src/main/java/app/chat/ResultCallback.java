/*
 * Callback that receives a list of rows together with an ActionConsumer3 target.
 */
package app.chat;

import java.util.ArrayList;

public interface ResultCallback { void onResult(ArrayList rows, ActionConsumer3 target); }
