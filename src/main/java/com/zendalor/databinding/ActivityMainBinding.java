/*
 * Binds the views of the activity_main layout to typed final fields so that callers reach each
 * view without repeated lookups. A binding comes either from inflate, which creates the layout, or
 * from bind, which takes a root that already exists. Both paths end in bind, which resolves every
 * required child id in a fixed order and passes the results to the private constructor. If any id
 * is absent, the whole binding fails with an exception naming that id, so a returned object holds
 * a non-null reference in every field. The instance only stores references and keeps no other
 * state.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zendalor.R;
import com.zendalor.ui.PowerPulseView;
import com.zendalor.ui.ShimmerBrandText;
import com.zendalor.ui.ShimmerCreditText;

@SuppressWarnings("all")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same object as mainScroll. It is kept private and exposed through getRoot, so the ViewBinding
   * interface can return the root with its concrete NestedScrollView type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView appsCard;

  @NonNull
  public final TextView appsInstagram;

  @NonNull
  public final TextView appsYoutube;

  @NonNull
  public final ShimmerCreditText brandCredit;

  @NonNull
  public final TextView brandSubtitle;

  @NonNull
  public final ShimmerBrandText brandTitle;

  @NonNull
  public final Guideline contentEnd;

  @NonNull
  public final Guideline contentStart;

  @NonNull
  public final TextView errorHint;

  @NonNull
  public final ConstraintLayout mainContent;

  /**
   * Not found by an id search: bind casts the root itself into this field, so this field and
   * getRoot return one and the same view.
   */
  @NonNull
  public final NestedScrollView mainScroll;

  @NonNull
  public final MaterialCardView maxModCard;

  @NonNull
  public final ImageButton menuBtn;

  @NonNull
  public final TextView modeLabel;

  @NonNull
  public final ImageView powerIcon;

  @NonNull
  public final PowerPulseView powerPulse;

  @NonNull
  public final FrameLayout powerRing;

  @NonNull
  public final FrameLayout powerWrap;

  @NonNull
  public final TextView profileInfo;

  /**
   * Barrier, like the two Guideline fields, is a ConstraintLayout helper that draws nothing of its
   * own. It is still required, so removing it from the layout makes bind fail.
   */
  @NonNull
  public final Barrier statusExtrasBarrier;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final MaterialButton switchProfileBtn;

  @NonNull
  public final TextView tapHint;

  @NonNull
  public final MaterialButton telegramAction;

  @NonNull
  public final MaterialCardView telegramCard;

  @NonNull
  public final MaterialButton telegramPoolBtn;

  @NonNull
  public final TextView telegramPoolStatus;

  @NonNull
  public final TextView telegramSubtitle;

  @NonNull
  public final TextView telegramTitle;

  @NonNull
  public final TextView vpnModeBadge;

  /**
   * Reached only from bind, after every lookup has succeeded. It copies the arguments into fields
   * without any checks, so the non-null guarantee rests entirely on bind.
   */
  private ActivityMainBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView appsCard, @NonNull TextView appsInstagram,
      @NonNull TextView appsYoutube, @NonNull ShimmerCreditText brandCredit,
      @NonNull TextView brandSubtitle, @NonNull ShimmerBrandText brandTitle,
      @NonNull Guideline contentEnd, @NonNull Guideline contentStart, @NonNull TextView errorHint,
      @NonNull ConstraintLayout mainContent, @NonNull NestedScrollView mainScroll,
      @NonNull MaterialCardView maxModCard, @NonNull ImageButton menuBtn,
      @NonNull TextView modeLabel, @NonNull ImageView powerIcon, @NonNull PowerPulseView powerPulse,
      @NonNull FrameLayout powerRing, @NonNull FrameLayout powerWrap, @NonNull TextView profileInfo,
      @NonNull Barrier statusExtrasBarrier, @NonNull TextView statusLabel,
      @NonNull MaterialButton switchProfileBtn, @NonNull TextView tapHint,
      @NonNull MaterialButton telegramAction, @NonNull MaterialCardView telegramCard,
      @NonNull MaterialButton telegramPoolBtn, @NonNull TextView telegramPoolStatus,
      @NonNull TextView telegramSubtitle, @NonNull TextView telegramTitle,
      @NonNull TextView vpnModeBadge) {
    this.rootView = rootView;
    this.appsCard = appsCard;
    this.appsInstagram = appsInstagram;
    this.appsYoutube = appsYoutube;
    this.brandCredit = brandCredit;
    this.brandSubtitle = brandSubtitle;
    this.brandTitle = brandTitle;
    this.contentEnd = contentEnd;
    this.contentStart = contentStart;
    this.errorHint = errorHint;
    this.mainContent = mainContent;
    this.mainScroll = mainScroll;
    this.maxModCard = maxModCard;
    this.menuBtn = menuBtn;
    this.modeLabel = modeLabel;
    this.powerIcon = powerIcon;
    this.powerPulse = powerPulse;
    this.powerRing = powerRing;
    this.powerWrap = powerWrap;
    this.profileInfo = profileInfo;
    this.statusExtrasBarrier = statusExtrasBarrier;
    this.statusLabel = statusLabel;
    this.switchProfileBtn = switchProfileBtn;
    this.tapHint = tapHint;
    this.telegramAction = telegramAction;
    this.telegramCard = telegramCard;
    this.telegramPoolBtn = telegramPoolBtn;
    this.telegramPoolStatus = telegramPoolStatus;
    this.telegramSubtitle = telegramSubtitle;
    this.telegramTitle = telegramTitle;
    this.vpnModeBadge = vpnModeBadge;
  }

  /**
   * Returns the root given at construction. The covariant return type lets callers use
   * NestedScrollView methods without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a parent;
   * the caller must attach it, for example with setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
   * view. When attachToParent is false, parent may be null and only supplies layout params.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot as false makes this call return the layout's own root rather than the
    // parent, and bind needs that root; attaching is done separately just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so when a view is missing the exception is thrown with the
    // root already added to the parent.
    return bind(root);
  }

  /**
   * Works on any view whose descendants carry these ids, including a root inflated elsewhere. It
   * throws NullPointerException for the first missing id, and ClassCastException if the root or a
   * found view has a class different from its field.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so that when a lookup fails and control leaves the labeled
    // block, it still holds the id that was not found.
    int id;
    // A break out of this block skips the return and falls through to the error path; the only
    // normal exit is the constructor call at the block's end.
    missingId: {
      id = R.id.appsCard;
      // findChildViewById searches below the root, not the root itself, and returns null when no
      // descendant has the id. For example, if appsCard exists but appsInstagram does not, id ends
      // as R.id.appsInstagram and the exception names that entry.
      MaterialCardView appsCard = ViewBindings.findChildViewById(rootView, id);
      if (appsCard == null) {
        break missingId;
      }

      id = R.id.appsInstagram;
      TextView appsInstagram = ViewBindings.findChildViewById(rootView, id);
      if (appsInstagram == null) {
        break missingId;
      }

      id = R.id.appsYoutube;
      TextView appsYoutube = ViewBindings.findChildViewById(rootView, id);
      if (appsYoutube == null) {
        break missingId;
      }

      id = R.id.brandCredit;
      ShimmerCreditText brandCredit = ViewBindings.findChildViewById(rootView, id);
      if (brandCredit == null) {
        break missingId;
      }

      id = R.id.brandSubtitle;
      TextView brandSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (brandSubtitle == null) {
        break missingId;
      }

      id = R.id.brandTitle;
      ShimmerBrandText brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.contentEnd;
      Guideline contentEnd = ViewBindings.findChildViewById(rootView, id);
      if (contentEnd == null) {
        break missingId;
      }

      id = R.id.contentStart;
      Guideline contentStart = ViewBindings.findChildViewById(rootView, id);
      if (contentStart == null) {
        break missingId;
      }

      id = R.id.errorHint;
      TextView errorHint = ViewBindings.findChildViewById(rootView, id);
      if (errorHint == null) {
        break missingId;
      }

      id = R.id.mainContent;
      ConstraintLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      // The scroll view is the root itself, which a child search would not find, so it is cast
      // instead of looked up. A root of another class throws ClassCastException here.
      NestedScrollView mainScroll = (NestedScrollView) rootView;

      id = R.id.maxModCard;
      MaterialCardView maxModCard = ViewBindings.findChildViewById(rootView, id);
      if (maxModCard == null) {
        break missingId;
      }

      id = R.id.menuBtn;
      ImageButton menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.modeLabel;
      TextView modeLabel = ViewBindings.findChildViewById(rootView, id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.powerIcon;
      ImageView powerIcon = ViewBindings.findChildViewById(rootView, id);
      if (powerIcon == null) {
        break missingId;
      }

      id = R.id.powerPulse;
      PowerPulseView powerPulse = ViewBindings.findChildViewById(rootView, id);
      if (powerPulse == null) {
        break missingId;
      }

      id = R.id.powerRing;
      FrameLayout powerRing = ViewBindings.findChildViewById(rootView, id);
      if (powerRing == null) {
        break missingId;
      }

      id = R.id.powerWrap;
      FrameLayout powerWrap = ViewBindings.findChildViewById(rootView, id);
      if (powerWrap == null) {
        break missingId;
      }

      id = R.id.profileInfo;
      TextView profileInfo = ViewBindings.findChildViewById(rootView, id);
      if (profileInfo == null) {
        break missingId;
      }

      id = R.id.statusExtrasBarrier;
      Barrier statusExtrasBarrier = ViewBindings.findChildViewById(rootView, id);
      if (statusExtrasBarrier == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.switchProfileBtn;
      MaterialButton switchProfileBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchProfileBtn == null) {
        break missingId;
      }

      id = R.id.tapHint;
      TextView tapHint = ViewBindings.findChildViewById(rootView, id);
      if (tapHint == null) {
        break missingId;
      }

      id = R.id.telegramAction;
      MaterialButton telegramAction = ViewBindings.findChildViewById(rootView, id);
      if (telegramAction == null) {
        break missingId;
      }

      id = R.id.telegramCard;
      MaterialCardView telegramCard = ViewBindings.findChildViewById(rootView, id);
      if (telegramCard == null) {
        break missingId;
      }

      id = R.id.telegramPoolBtn;
      MaterialButton telegramPoolBtn = ViewBindings.findChildViewById(rootView, id);
      if (telegramPoolBtn == null) {
        break missingId;
      }

      id = R.id.telegramPoolStatus;
      TextView telegramPoolStatus = ViewBindings.findChildViewById(rootView, id);
      if (telegramPoolStatus == null) {
        break missingId;
      }

      id = R.id.telegramSubtitle;
      TextView telegramSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (telegramSubtitle == null) {
        break missingId;
      }

      id = R.id.telegramTitle;
      TextView telegramTitle = ViewBindings.findChildViewById(rootView, id);
      if (telegramTitle == null) {
        break missingId;
      }

      id = R.id.vpnModeBadge;
      TextView vpnModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (vpnModeBadge == null) {
        break missingId;
      }

      // Passes the root twice, once as rootView and once as mainScroll. The argument order must
      // match the constructor's parameter list, because many parameters share a type and a swap
      // would still compile.
      return new ActivityMainBinding((NestedScrollView) rootView, appsCard, appsInstagram,
          appsYoutube, brandCredit, brandSubtitle, brandTitle, contentEnd, contentStart, errorHint,
          mainContent, mainScroll, maxModCard, menuBtn, modeLabel, powerIcon, powerPulse, powerRing,
          powerWrap, profileInfo, statusExtrasBarrier, statusLabel, switchProfileBtn, tapHint,
          telegramAction, telegramCard, telegramPoolBtn, telegramPoolStatus, telegramSubtitle,
          telegramTitle, vpnModeBadge);
    }
    // getResourceName turns the numeric id into its full resource name, made of package, type and
    // entry, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported; lookups after it in the order above are never run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
