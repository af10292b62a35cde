/*
 * Gives typed access to the views of the activity_diag layout: a ScrollView root holding three
 * MaterialButtons and a TextView. Both inflate overloads end in bind. bind looks up each required
 * view by id and either builds the instance with all four references or throws, so no field is
 * ever null.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityDiagBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackLive;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnRefreshDiag;

  @NonNull
  public final TextView diagBody;

  private ActivityDiagBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBackLive,
      @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnRefreshDiag,
      @NonNull TextView diagBody) {
    this.rootView = rootView;
    this.btnBackLive = btnBackLive;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnRefreshDiag = btnRefreshDiag;
    this.diagBody = diagBody;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout's own root for bind. A given parent
    // only supplies its layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_diag, parent, false);
    // With a null parent this addView call throws NullPointerException, so attaching needs a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so on a break it still holds the first missing view's id.
      // For example, a missing btnCheckUpdate leaves id equal to R.id.btnCheckUpdate for the
      // message below.
      id = R.id.btnBackLive;
      MaterialButton btnBackLive = ViewBindings.findChildViewById(rootView, id);
      if (btnBackLive == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnRefreshDiag;
      MaterialButton btnRefreshDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDiag == null) {
        break missingId;
      }

      id = R.id.diagBody;
      TextView diagBody = ViewBindings.findChildViewById(rootView, id);
      if (diagBody == null) {
        break missingId;
      }

      return new ActivityDiagBinding((ScrollView) rootView, btnBackLive, btnCheckUpdate,
          btnRefreshDiag, diagBody);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
