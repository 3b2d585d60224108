/*
 * Runs one Phone and MainActivity, prints every text field under the content view, and shuts the
 * Phone down. print walks the view tree depth first and prints each TextView as its id's entry
 * name followed by its text.
 */
package com.talvibex.android.connector;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvibex.android.connector.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -B -q test -Dtest=Start`. Starts the app in Robolectric as Android would and
 * prints the main screen's text fields. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws InterruptedException {
    Phone phone = new Phone();
    MainActivity activity = phone.launch(MainActivity.class);
    print(activity.findViewById(android.R.id.content));
    phone.shutDown();
  }

  private static void print(View view) {
    if (view instanceof TextView) {
      // Every TextView reached needs an id, since getResourceEntryName throws
      // Resources.NotFoundException for an id it cannot resolve.
      System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
