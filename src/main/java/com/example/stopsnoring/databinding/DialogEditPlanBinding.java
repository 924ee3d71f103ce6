/*
 * Binds the dialog_edit_plan layout, a form of four EditText fields and one CheckBox, to typed
 * fields of a single holder. Both inflate overloads inflate the layout without attaching,
 * optionally add it to a parent, then pass the root to bind. bind alone creates instances through
 * the private constructor, and only after all five views are found. The holder only exposes the
 * views; reading or parsing their contents is left to callers.
 */
package com.example.stopsnoring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.stopsnoring.R;

public final class DialogEditPlanBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final EditText descriptionInput;

  public final EditText durationDaysInput;

  public final CheckBox enabledCheckBox;

  public final EditText planNameInput;

  public final EditText priceInput;

  private DialogEditPlanBinding(LinearLayout rootView, EditText descriptionInput,
      EditText durationDaysInput, CheckBox enabledCheckBox, EditText planNameInput,
      EditText priceInput) {
    this.rootView = rootView;
    this.descriptionInput = descriptionInput;
    this.durationDaysInput = durationDaysInput;
    this.enabledCheckBox = enabledCheckBox;
    this.planNameInput = planNameInput;
    this.priceInput = priceInput;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogEditPlanBinding inflate(LayoutInflater inflater) {
    // With a null parent the inflater has no container, so the root's layout_ attributes are not
    // turned into layout parameters.
    return inflate(inflater, null, false);
  }

  public static DialogEditPlanBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_edit_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogEditPlanBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // The labeled block lets any failed lookup jump past the return to the error path below, with
    // id still set to the lookup that failed.
    missingId: {
      id = R.id.descriptionInput;
      // findChildViewById is generic, so its result is cast to EditText on assignment; a view with
      // this id but another type throws ClassCastException instead of yielding null.
      EditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.durationDaysInput;
      EditText durationDaysInput = ViewBindings.findChildViewById(rootView, id);
      if (durationDaysInput == null) {
        break missingId;
      }

      id = R.id.enabledCheckBox;
      CheckBox enabledCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (enabledCheckBox == null) {
        break missingId;
      }

      id = R.id.planNameInput;
      EditText planNameInput = ViewBindings.findChildViewById(rootView, id);
      if (planNameInput == null) {
        break missingId;
      }

      id = R.id.priceInput;
      EditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      // Only reached when none of the five lookups returned null.
      return new DialogEditPlanBinding((LinearLayout) rootView, descriptionInput,
          durationDaysInput, enabledCheckBox, planNameInput, priceInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if both planNameInput and priceInput are missing, planNameInput is checked
    // first and is the one named in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
