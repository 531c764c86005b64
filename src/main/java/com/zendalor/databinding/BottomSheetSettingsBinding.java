/*
 * Binds the bottom_sheet_settings layout, whose NestedScrollView root holds 36 required children:
 * 13 MaterialSwitch toggles, 9 MaterialButtons, 2 ChipGroups, a TextInputEditText and 11
 * TextViews. Both inflate overloads create the tree and pass its root to bind. bind resolves each
 * child id in a fixed order and either builds a binding with every field filled or throws for the
 * first id it cannot find. The class only holds references: reading switch states, chip selections
 * or the MTU text, and attaching listeners, happen in callers through the public fields and
 * getRoot.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.zendalor.R;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the tree it was
 * built from; inflating again yields a new binding over new views.
 */
public final class BottomSheetSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The declared type drives a checked cast in bind: if the layout gives authorsChips to a view of
   * another class, the assignment throws ClassCastException instead of yielding null. The
   * missing-view message below therefore does not cover type mismatches.
   */
  @NonNull
  public final ChipGroup authorsChips;

  @NonNull
  public final TextView authorsTitle;

  @NonNull
  public final MaterialButton btnAlwaysOnVpn;

  @NonNull
  public final MaterialButton btnAppLogs;

  @NonNull
  public final MaterialButton btnClearCache;

  @NonNull
  public final MaterialButton btnGuide;

  @NonNull
  public final MaterialButton btnSettingsCoach;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final MaterialButton btnSwitchProfile;

  /**
   * The outline keys sheet looks up this same id. bind searches only below its own root, so the
   * two layouts resolve it independently.
   */
  @NonNull
  public final MaterialButton btnSyncKeys;

  @NonNull
  public final MaterialButton btnTestServices;

  @NonNull
  public final TextView carrierInfo;

  /**
   * Only the edit field is held; nothing here parses or validates its text, so any range check on
   * the entered value belongs to the caller.
   */
  @NonNull
  public final TextInputEditText inputMtu;

  @NonNull
  public final TextView lastLog;

  @NonNull
  public final ChipGroup profileChips;

  @NonNull
  public final TextView settingsAdvancedLabel;

  @NonNull
  public final TextView settingsLastLogLabel;

  @NonNull
  public final TextView settingsProfileLabel;

  @NonNull
  public final TextView settingsRealCheckHint;

  @NonNull
  public final TextView settingsSyncInfo;

  @NonNull
  public final TextView settingsTunnelLabel;

  @NonNull
  public final MaterialSwitch switchAutoReconnect;

  @NonNull
  public final MaterialSwitch switchBootAutostart;

  @NonNull
  public final MaterialSwitch switchExcludeLan;

  @NonNull
  public final MaterialSwitch switchFragment;

  @NonNull
  public final MaterialSwitch switchKeepAwake;

  @NonNull
  public final MaterialSwitch switchKillSwitch;

  @NonNull
  public final MaterialSwitch switchLocalhostAuth;

  @NonNull
  public final MaterialSwitch switchMux;

  @NonNull
  public final MaterialSwitch switchNoise;

  @NonNull
  public final MaterialSwitch switchQuickTile;

  @NonNull
  public final MaterialSwitch switchRealCheck;

  @NonNull
  public final MaterialSwitch switchShowSpeed;

  @NonNull
  public final MaterialSwitch switchSplitTunnel;

  @NonNull
  public final TextView testResult;

  @NonNull
  public final TextView versionInfo;

  /**
   * Only bind calls this constructor. Many parameters share a type, such as the thirteen
   * MaterialSwitch ones in a row, so a swapped argument still compiles but wires the wrong view to
   * a field. Keep the call in bind in the same order as this list.
   */
  private BottomSheetSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull ChipGroup authorsChips, @NonNull TextView authorsTitle,
      @NonNull MaterialButton btnAlwaysOnVpn, @NonNull MaterialButton btnAppLogs,
      @NonNull MaterialButton btnClearCache, @NonNull MaterialButton btnGuide,
      @NonNull MaterialButton btnSettingsCoach, @NonNull MaterialButton btnSupport,
      @NonNull MaterialButton btnSwitchProfile, @NonNull MaterialButton btnSyncKeys,
      @NonNull MaterialButton btnTestServices, @NonNull TextView carrierInfo,
      @NonNull TextInputEditText inputMtu, @NonNull TextView lastLog,
      @NonNull ChipGroup profileChips, @NonNull TextView settingsAdvancedLabel,
      @NonNull TextView settingsLastLogLabel, @NonNull TextView settingsProfileLabel,
      @NonNull TextView settingsRealCheckHint, @NonNull TextView settingsSyncInfo,
      @NonNull TextView settingsTunnelLabel, @NonNull MaterialSwitch switchAutoReconnect,
      @NonNull MaterialSwitch switchBootAutostart, @NonNull MaterialSwitch switchExcludeLan,
      @NonNull MaterialSwitch switchFragment, @NonNull MaterialSwitch switchKeepAwake,
      @NonNull MaterialSwitch switchKillSwitch, @NonNull MaterialSwitch switchLocalhostAuth,
      @NonNull MaterialSwitch switchMux, @NonNull MaterialSwitch switchNoise,
      @NonNull MaterialSwitch switchQuickTile, @NonNull MaterialSwitch switchRealCheck,
      @NonNull MaterialSwitch switchShowSpeed, @NonNull MaterialSwitch switchSplitTunnel,
      @NonNull TextView testResult, @NonNull TextView versionInfo) {
    this.rootView = rootView;
    this.authorsChips = authorsChips;
    this.authorsTitle = authorsTitle;
    this.btnAlwaysOnVpn = btnAlwaysOnVpn;
    this.btnAppLogs = btnAppLogs;
    this.btnClearCache = btnClearCache;
    this.btnGuide = btnGuide;
    this.btnSettingsCoach = btnSettingsCoach;
    this.btnSupport = btnSupport;
    this.btnSwitchProfile = btnSwitchProfile;
    this.btnSyncKeys = btnSyncKeys;
    this.btnTestServices = btnTestServices;
    this.carrierInfo = carrierInfo;
    this.inputMtu = inputMtu;
    this.lastLog = lastLog;
    this.profileChips = profileChips;
    this.settingsAdvancedLabel = settingsAdvancedLabel;
    this.settingsLastLogLabel = settingsLastLogLabel;
    this.settingsProfileLabel = settingsProfileLabel;
    this.settingsRealCheckHint = settingsRealCheckHint;
    this.settingsSyncInfo = settingsSyncInfo;
    this.settingsTunnelLabel = settingsTunnelLabel;
    this.switchAutoReconnect = switchAutoReconnect;
    this.switchBootAutostart = switchBootAutostart;
    this.switchExcludeLan = switchExcludeLan;
    this.switchFragment = switchFragment;
    this.switchKeepAwake = switchKeepAwake;
    this.switchKillSwitch = switchKillSwitch;
    this.switchLocalhostAuth = switchLocalhostAuth;
    this.switchMux = switchMux;
    this.switchNoise = switchNoise;
    this.switchQuickTile = switchQuickTile;
    this.switchRealCheck = switchRealCheck;
    this.switchShowSpeed = switchShowSpeed;
    this.switchSplitTunnel = switchSplitTunnel;
    this.testResult = testResult;
    this.versionInfo = versionInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout attributes are dropped at inflate time, and the
    // view gets whatever params the container that later adds it supplies.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout params, while false keeps the inflater from attaching and
    // makes it return the inflated root rather than parent. The addView below then attaches by
    // hand, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out to the code after it, skipping the return. id
    // still holds the id that failed because it is overwritten just before every lookup.
    missingId: {
      id = R.id.authorsChips;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when nothing matches. A null here ends the search at once, so later ids such as
      // authorsTitle are never checked.
      ChipGroup authorsChips = ViewBindings.findChildViewById(rootView, id);
      if (authorsChips == null) {
        break missingId;
      }

      id = R.id.authorsTitle;
      TextView authorsTitle = ViewBindings.findChildViewById(rootView, id);
      if (authorsTitle == null) {
        break missingId;
      }

      id = R.id.btnAlwaysOnVpn;
      MaterialButton btnAlwaysOnVpn = ViewBindings.findChildViewById(rootView, id);
      if (btnAlwaysOnVpn == null) {
        break missingId;
      }

      id = R.id.btnAppLogs;
      MaterialButton btnAppLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnAppLogs == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnGuide;
      MaterialButton btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btnSettingsCoach;
      MaterialButton btnSettingsCoach = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsCoach == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btnSwitchProfile;
      MaterialButton btnSwitchProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchProfile == null) {
        break missingId;
      }

      id = R.id.btnSyncKeys;
      MaterialButton btnSyncKeys = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncKeys == null) {
        break missingId;
      }

      id = R.id.btnTestServices;
      MaterialButton btnTestServices = ViewBindings.findChildViewById(rootView, id);
      if (btnTestServices == null) {
        break missingId;
      }

      id = R.id.carrierInfo;
      TextView carrierInfo = ViewBindings.findChildViewById(rootView, id);
      if (carrierInfo == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of the id names, so with several views missing only the
      // first in this order is reported. Once that view is added, the next bind reports the next
      // one.
      id = R.id.inputMtu;
      TextInputEditText inputMtu = ViewBindings.findChildViewById(rootView, id);
      if (inputMtu == null) {
        break missingId;
      }

      id = R.id.lastLog;
      TextView lastLog = ViewBindings.findChildViewById(rootView, id);
      if (lastLog == null) {
        break missingId;
      }

      id = R.id.profileChips;
      ChipGroup profileChips = ViewBindings.findChildViewById(rootView, id);
      if (profileChips == null) {
        break missingId;
      }

      id = R.id.settingsAdvancedLabel;
      TextView settingsAdvancedLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsAdvancedLabel == null) {
        break missingId;
      }

      id = R.id.settingsLastLogLabel;
      TextView settingsLastLogLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsLastLogLabel == null) {
        break missingId;
      }

      id = R.id.settingsProfileLabel;
      TextView settingsProfileLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsProfileLabel == null) {
        break missingId;
      }

      id = R.id.settingsRealCheckHint;
      TextView settingsRealCheckHint = ViewBindings.findChildViewById(rootView, id);
      if (settingsRealCheckHint == null) {
        break missingId;
      }

      id = R.id.settingsSyncInfo;
      TextView settingsSyncInfo = ViewBindings.findChildViewById(rootView, id);
      if (settingsSyncInfo == null) {
        break missingId;
      }

      id = R.id.settingsTunnelLabel;
      TextView settingsTunnelLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsTunnelLabel == null) {
        break missingId;
      }

      // The thirteen switch lookups follow the same pattern; each MaterialSwitch is stored as
      // found, with its checked state left as the layout set it.
      id = R.id.switchAutoReconnect;
      MaterialSwitch switchAutoReconnect = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoReconnect == null) {
        break missingId;
      }

      id = R.id.switchBootAutostart;
      MaterialSwitch switchBootAutostart = ViewBindings.findChildViewById(rootView, id);
      if (switchBootAutostart == null) {
        break missingId;
      }

      id = R.id.switchExcludeLan;
      MaterialSwitch switchExcludeLan = ViewBindings.findChildViewById(rootView, id);
      if (switchExcludeLan == null) {
        break missingId;
      }

      id = R.id.switchFragment;
      MaterialSwitch switchFragment = ViewBindings.findChildViewById(rootView, id);
      if (switchFragment == null) {
        break missingId;
      }

      id = R.id.switchKeepAwake;
      MaterialSwitch switchKeepAwake = ViewBindings.findChildViewById(rootView, id);
      if (switchKeepAwake == null) {
        break missingId;
      }

      id = R.id.switchKillSwitch;
      MaterialSwitch switchKillSwitch = ViewBindings.findChildViewById(rootView, id);
      if (switchKillSwitch == null) {
        break missingId;
      }

      id = R.id.switchLocalhostAuth;
      MaterialSwitch switchLocalhostAuth = ViewBindings.findChildViewById(rootView, id);
      if (switchLocalhostAuth == null) {
        break missingId;
      }

      // Worked case: if switchMux were absent, the 28 lookups before it succeed and the null here
      // breaks with id equal to R.id.switchMux. switchNoise and the rest stay unsearched, and the
      // exception names switchMux.
      id = R.id.switchMux;
      MaterialSwitch switchMux = ViewBindings.findChildViewById(rootView, id);
      if (switchMux == null) {
        break missingId;
      }

      id = R.id.switchNoise;
      MaterialSwitch switchNoise = ViewBindings.findChildViewById(rootView, id);
      if (switchNoise == null) {
        break missingId;
      }

      id = R.id.switchQuickTile;
      MaterialSwitch switchQuickTile = ViewBindings.findChildViewById(rootView, id);
      if (switchQuickTile == null) {
        break missingId;
      }

      id = R.id.switchRealCheck;
      MaterialSwitch switchRealCheck = ViewBindings.findChildViewById(rootView, id);
      if (switchRealCheck == null) {
        break missingId;
      }

      id = R.id.switchShowSpeed;
      MaterialSwitch switchShowSpeed = ViewBindings.findChildViewById(rootView, id);
      if (switchShowSpeed == null) {
        break missingId;
      }

      id = R.id.switchSplitTunnel;
      MaterialSwitch switchSplitTunnel = ViewBindings.findChildViewById(rootView, id);
      if (switchSplitTunnel == null) {
        break missingId;
      }

      id = R.id.testResult;
      TextView testResult = ViewBindings.findChildViewById(rootView, id);
      if (testResult == null) {
        break missingId;
      }

      id = R.id.versionInfo;
      TextView versionInfo = ViewBindings.findChildViewById(rootView, id);
      if (versionInfo == null) {
        break missingId;
      }

      // Runs only after all 36 lookups returned views. The cast then throws ClassCastException if
      // the layout root is not a NestedScrollView, a failure the missing-id path does not report.
      return new BottomSheetSettingsBinding((NestedScrollView) rootView, authorsChips, authorsTitle,
          btnAlwaysOnVpn, btnAppLogs, btnClearCache, btnGuide, btnSettingsCoach, btnSupport,
          btnSwitchProfile, btnSyncKeys, btnTestServices, carrierInfo, inputMtu, lastLog,
          profileChips, settingsAdvancedLabel, settingsLastLogLabel, settingsProfileLabel,
          settingsRealCheckHint, settingsSyncInfo, settingsTunnelLabel, switchAutoReconnect,
          switchBootAutostart, switchExcludeLan, switchFragment, switchKeepAwake, switchKillSwitch,
          switchLocalhostAuth, switchMux, switchNoise, switchQuickTile, switchRealCheck,
          switchShowSpeed, switchSplitTunnel, testResult, versionInfo);
    }
    // getResourceName turns the numeric id into its full package, type and entry name, such as one
    // ending in ":id/versionInfo", so the message is readable without looking up numbers. The
    // failure still surfaces to callers as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
