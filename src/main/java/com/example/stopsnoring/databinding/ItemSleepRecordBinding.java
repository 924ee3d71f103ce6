/*
 * Holds the views of one item_sleep_record row: a root LinearLayout and three TextViews. inflate
 * produces a detached view tree, attaches it only when asked, and passes the root to bind. bind is
 * the single place instances are built, and it builds one only after every child has been found.
 */
package com.example.stopsnoring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.stopsnoring.R;

public final class ItemSleepRecordBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Never null on a constructed instance, and neither are the other two TextViews.
   */
  public final TextView hourlyStatsTextView;

  public final TextView recordTextView;

  public final TextView snoreEventsTextView;

  private ItemSleepRecordBinding(LinearLayout rootView, TextView hourlyStatsTextView,
      TextView recordTextView, TextView snoreEventsTextView) {
    this.rootView = rootView;
    this.hourlyStatsTextView = hourlyStatsTextView;
    this.recordTextView = recordTextView;
    this.snoreEventsTextView = snoreEventsTextView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemSleepRecordBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemSleepRecordBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_sleep_record, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemSleepRecordBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // id is declared outside the block so its last value survives the break and names the missing
    // view below.
    missingId: {
      id = R.id.hourlyStatsTextView;
      TextView hourlyStatsTextView = ViewBindings.findChildViewById(rootView, id);
      if (hourlyStatsTextView == null) {
        break missingId;
      }

      id = R.id.recordTextView;
      TextView recordTextView = ViewBindings.findChildViewById(rootView, id);
      if (recordTextView == null) {
        break missingId;
      }

      id = R.id.snoreEventsTextView;
      TextView snoreEventsTextView = ViewBindings.findChildViewById(rootView, id);
      if (snoreEventsTextView == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the cast throws ClassCastException for any
      // root that is not a LinearLayout.
      return new ItemSleepRecordBinding((LinearLayout) rootView, hourlyStatsTextView, recordTextView,
          snoreEventsTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child surfaces as NullPointerException carrying the resource name, not as a
    // resources exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
