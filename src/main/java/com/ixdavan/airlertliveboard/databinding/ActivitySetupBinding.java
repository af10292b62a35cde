/*
 * Gives typed access to the 11 views of the activity_setup layout: a ScrollView root with five
 * MaterialButtons, two TextInputEditText fields, an AirlertLogoBadgeView, a LinearLayout and two
 * TextViews. Both inflate overloads hand the inflated root to bind. bind resolves every id in a
 * fixed order and constructs the binding only after all of them succeed. Otherwise it throws with
 * the missing view's resource name.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAutoFill;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCreateDevice;

  @NonNull
  public final MaterialButton btnReusePrevious;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * inputKeyId and inputSecret are bound as TextInputEditText, so their text is read through
   * getText, which returns an Editable rather than a String.
   */
  @NonNull
  public final TextInputEditText inputKeyId;

  @NonNull
  public final TextInputEditText inputSecret;

  @NonNull
  public final AirlertLogoBadgeView logoBadge;

  /**
   * Typed as a plain LinearLayout, and bind adds nothing to it, so any children beyond those
   * declared in the layout have to be added by the caller.
   */
  @NonNull
  public final LinearLayout savedAccountsHost;

  @NonNull
  public final TextView savedAccountsLabel;

  @NonNull
  public final TextView statusText;

  /**
   * Private: the only route in is bind, so every argument has been null-checked first.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAutoFill,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnCreateDevice,
      @NonNull MaterialButton btnReusePrevious, @NonNull MaterialButton btnSave,
      @NonNull TextInputEditText inputKeyId, @NonNull TextInputEditText inputSecret,
      @NonNull AirlertLogoBadgeView logoBadge, @NonNull LinearLayout savedAccountsHost,
      @NonNull TextView savedAccountsLabel, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnAutoFill = btnAutoFill;
    this.btnClear = btnClear;
    this.btnCreateDevice = btnCreateDevice;
    this.btnReusePrevious = btnReusePrevious;
    this.btnSave = btnSave;
    this.inputKeyId = inputKeyId;
    this.inputSecret = inputSecret;
    this.logoBadge = logoBadge;
    this.savedAccountsHost = savedAccountsHost;
    this.savedAccountsLabel = savedAccountsLabel;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the ScrollView root gets no layout params from a container and is
    // not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the ScrollView root itself rather than the parent;
    // the parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    // With a null parent and attachToParent true, this addView call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups follow field order and set id first. If inputKeyId and statusText are both
      // missing, the break happens at inputKeyId, so only that id is reported. A view found under
      // the right id but of an incompatible class fails here with ClassCastException instead.
      id = R.id.btnAutoFill;
      MaterialButton btnAutoFill = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoFill == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCreateDevice;
      MaterialButton btnCreateDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateDevice == null) {
        break missingId;
      }

      id = R.id.btnReusePrevious;
      MaterialButton btnReusePrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnReusePrevious == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.inputKeyId;
      TextInputEditText inputKeyId = ViewBindings.findChildViewById(rootView, id);
      if (inputKeyId == null) {
        break missingId;
      }

      id = R.id.inputSecret;
      TextInputEditText inputSecret = ViewBindings.findChildViewById(rootView, id);
      if (inputSecret == null) {
        break missingId;
      }

      id = R.id.logoBadge;
      AirlertLogoBadgeView logoBadge = ViewBindings.findChildViewById(rootView, id);
      if (logoBadge == null) {
        break missingId;
      }

      id = R.id.savedAccountsHost;
      LinearLayout savedAccountsHost = ViewBindings.findChildViewById(rootView, id);
      if (savedAccountsHost == null) {
        break missingId;
      }

      id = R.id.savedAccountsLabel;
      TextView savedAccountsLabel = ViewBindings.findChildViewById(rootView, id);
      if (savedAccountsLabel == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root cast requires a ScrollView; a view from another layout passed to bind throws
      // ClassCastException here even if every id matched.
      return new ActivitySetupBinding((ScrollView) rootView, btnAutoFill, btnClear,
          btnCreateDevice, btnReusePrevious, btnSave, inputKeyId, inputSecret, logoBadge,
          savedAccountsHost, savedAccountsLabel, statusText);
    }
    // Only reached through a break; the int id is turned into its package:id/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
