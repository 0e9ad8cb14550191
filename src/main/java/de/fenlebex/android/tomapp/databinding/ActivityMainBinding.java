// Written as the view-binding generator would make it from res/layout/activity_main.xml,
// with just what the app uses; no view-binding generator runs in this build.
package de.fenlebex.android.tomapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import de.fenlebex.android.tomapp.R;

public final class ActivityMainBinding {
  private final FrameLayout rootView;

  public final WebView webView;

  private ActivityMainBinding(FrameLayout rootView, WebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The view is inflated with no parent and is not attached. The casts hold only while the
   * layout's root is a FrameLayout and R.id.webView is a WebView.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_main, null, false);
    return new ActivityMainBinding((FrameLayout) root, (WebView) root.findViewById(R.id.webView));
  }
}
