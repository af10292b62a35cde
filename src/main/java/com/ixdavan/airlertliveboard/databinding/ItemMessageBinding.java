/*
 * Holds direct references to the four text views of the item_message layout, found once by ID so
 * callers can set them without repeated lookups. Callers either inflate the layout through
 * inflate, which then calls bind, or pass an already inflated view to bind. Both paths return a
 * binding whose getRoot is the layout's LinearLayout root.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hubName;

  @NonNull
  public final TextView messageBody;

  @NonNull
  public final TextView metaLine;

  @NonNull
  public final TextView severity;

  private ItemMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView hubName,
      @NonNull TextView messageBody,
      @NonNull TextView metaLine,
      @NonNull TextView severity) {
    this.rootView = rootView;
    this.hubName = hubName;
    this.messageBody = messageBody;
    this.metaLine = metaLine;
    this.severity = severity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the layout's own root rather than the
    // parent, which is the view bind needs; attaching is then done by hand.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // The same id variable is reassigned before each lookup, so each failure message names the ID
    // that was not found.
    int id = R.id.hubName;
    TextView hubName = ViewBindings.findChildViewById(rootView, id);
    if (hubName == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

    id = R.id.messageBody;
    TextView messageBody = ViewBindings.findChildViewById(rootView, id);
    if (messageBody == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

    id = R.id.metaLine;
    TextView metaLine = ViewBindings.findChildViewById(rootView, id);
    if (metaLine == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

    id = R.id.severity;
    TextView severity = ViewBindings.findChildViewById(rootView, id);
    if (severity == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

    // The root must be a LinearLayout; any other view type makes this cast throw
    // ClassCastException.
    return new ItemMessageBinding((LinearLayout) rootView, hubName, messageBody, metaLine, severity);
  }
}
