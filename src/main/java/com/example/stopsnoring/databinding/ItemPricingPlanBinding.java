/*
 * Wraps one inflated item_pricing_plan row, holding its root LinearLayout and four TextViews:
 * planDuration, planName, planOriginalPrice and planPrice. inflate always creates a fresh view
 * tree and passes it into bind. bind resolves each child by id and either builds the holder or
 * throws, naming the first absent view.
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

public final class ItemPricingPlanBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows ViewBinding's View to
   * LinearLayout.
   */
  private final LinearLayout rootView;

  public final TextView planDuration;

  public final TextView planName;

  public final TextView planOriginalPrice;

  public final TextView planPrice;

  private ItemPricingPlanBinding(LinearLayout rootView, TextView planDuration, TextView planName,
      TextView planOriginalPrice, TextView planPrice) {
    this.rootView = rootView;
    this.planDuration = planDuration;
    this.planName = planName;
    this.planOriginalPrice = planOriginalPrice;
    this.planPrice = planPrice;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemPricingPlanBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPricingPlanBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // false is passed whatever attachToParent says, so the returned view is the layout root;
    // passing true would hand parent to bind instead.
    View root = inflater.inflate(R.layout.item_pricing_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPricingPlanBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // Lookups run in id-name order; the first null breaks out and skips the construction below.
    missingId: {
      id = R.id.planDuration;
      TextView planDuration = ViewBindings.findChildViewById(rootView, id);
      if (planDuration == null) {
        break missingId;
      }

      id = R.id.planName;
      TextView planName = ViewBindings.findChildViewById(rootView, id);
      if (planName == null) {
        break missingId;
      }

      id = R.id.planOriginalPrice;
      TextView planOriginalPrice = ViewBindings.findChildViewById(rootView, id);
      if (planOriginalPrice == null) {
        break missingId;
      }

      id = R.id.planPrice;
      TextView planPrice = ViewBindings.findChildViewById(rootView, id);
      if (planPrice == null) {
        break missingId;
      }

      // All four TextViews are non-null here; the root must also be a LinearLayout or the cast
      // throws.
      return new ItemPricingPlanBinding((LinearLayout) rootView, planDuration, planName,
          planOriginalPrice, planPrice);
    }
    // getResourceName turns the numeric id back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
