/*
 * Binds the item_pricing_plan_edit layout, an editable plan row with one edit Button and five
 * TextViews, to one holder whose fields are fixed at construction. Callers reach it through
 * inflate or by calling bind directly on an existing root. inflate inflates detached, attaches
 * only on request, then calls bind. bind checks the six children in id-name order and throws on
 * the first missing one, so a returned holder never has a null field.
 */
package com.example.stopsnoring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.stopsnoring.R;

public final class ItemPricingPlanEditBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Exposed as a plain Button; this class sets no listener, so click handling belongs to the code
   * that uses the binding.
   */
  public final Button editButton;

  public final TextView planDescription;

  public final TextView planDuration;

  public final TextView planName;

  public final TextView planPrice;

  public final TextView planStatus;

  private ItemPricingPlanEditBinding(LinearLayout rootView, Button editButton,
      TextView planDescription, TextView planDuration, TextView planName, TextView planPrice,
      TextView planStatus) {
    this.rootView = rootView;
    this.editButton = editButton;
    this.planDescription = planDescription;
    this.planDuration = planDuration;
    this.planName = planName;
    this.planPrice = planPrice;
    this.planStatus = planStatus;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemPricingPlanEditBinding inflate(LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the row is returned detached, and nothing here adds
    // it to a container.
    return inflate(inflater, null, false);
  }

  public static ItemPricingPlanEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_pricing_plan_edit, parent, false);
    // Added after inflation rather than by the inflater, so the view handed to bind is the row
    // root even when attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPricingPlanEditBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.editButton;
      // If a view with this id exists but is not a Button, the cast on assignment throws
      // ClassCastException before the null check runs.
      Button editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.planDescription;
      TextView planDescription = ViewBindings.findChildViewById(rootView, id);
      if (planDescription == null) {
        break missingId;
      }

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

      id = R.id.planPrice;
      TextView planPrice = ViewBindings.findChildViewById(rootView, id);
      if (planPrice == null) {
        break missingId;
      }

      id = R.id.planStatus;
      TextView planStatus = ViewBindings.findChildViewById(rootView, id);
      if (planStatus == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; swapping two TextViews here would
      // still compile but bind the wrong views.
      return new ItemPricingPlanEditBinding((LinearLayout) rootView, editButton, planDescription,
          planDuration, planName, planPrice, planStatus);
    }
    // Example: a root that lacks both planPrice and planStatus reports planPrice, because its
    // lookup comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
