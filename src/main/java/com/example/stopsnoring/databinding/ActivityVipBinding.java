/*
 * Ties the activity_vip layout to typed fields. inflate builds the view tree from that layout and
 * hands its root to bind, which finds the two payment Buttons, the info TextView and the plans
 * RadioGroup, then wraps them with the root in one immutable holder. A caller either inflates a
 * fresh tree or binds a root it already has; both paths end in bind, so every field of a returned
 * instance is non-null.
 */
package com.example.stopsnoring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.stopsnoring.R;

public final class ActivityVipBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Set once by bind, which builds an instance only after this view and the other three are found,
   * so it is never null.
   */
  public final Button alipayButton;

  public final TextView infoTextView;

  public final RadioGroup plansRadioGroup;

  public final Button wechatButton;

  private ActivityVipBinding(LinearLayout rootView, Button alipayButton, TextView infoTextView,
      RadioGroup plansRadioGroup, Button wechatButton) {
    this.rootView = rootView;
    this.alipayButton = alipayButton;
    this.infoTextView = infoTextView;
    this.plansRadioGroup = plansRadioGroup;
    this.wechatButton = wechatButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityVipBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityVipBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach set to false so the call returns the layout root rather than parent,
    // which bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_vip, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityVipBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.alipayButton;
      Button alipayButton = ViewBindings.findChildViewById(rootView, id);
      if (alipayButton == null) {
        break missingId;
      }

      id = R.id.infoTextView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.plansRadioGroup;
      RadioGroup plansRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (plansRadioGroup == null) {
        break missingId;
      }

      id = R.id.wechatButton;
      Button wechatButton = ViewBindings.findChildViewById(rootView, id);
      if (wechatButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout; every child lookup
      // has already passed by this point.
      return new ActivityVipBinding((LinearLayout) rootView, alipayButton, infoTextView,
          plansRadioGroup, wechatButton);
    }
    // Reached only through a break, so id holds the resource of the first lookup that came back
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
