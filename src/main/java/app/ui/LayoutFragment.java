/*
 * Fragment that just inflates one layout resource chosen at creation. newInstance stores the
 * resource id in the arguments bundle under "layoutResId", onCreate copies it into the field, and
 * onCreateView inflates it without attaching it to the container.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public final class LayoutFragment
extends Fragment
{
  /**
   * Left at 0 when the arguments are absent or lack the key.
   */
  public int layoutResId;
  
  public static final LayoutFragment newInstance(int layoutResId) {
    LayoutFragment layoutFragment = new LayoutFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("layoutResId", layoutResId);

    // Keeping the id in arguments lets the framework hand it back when it recreates the fragment.
    layoutFragment.setArguments(bundle);
    return layoutFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.getArguments() != null) {
      Bundle arguments = this.getArguments();
      Objects.requireNonNull(arguments);
      if (arguments.containsKey("layoutResId")) {
        arguments = this.getArguments();
        Objects.requireNonNull(arguments);
        this.layoutResId = arguments.getInt("layoutResId");
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(this.layoutResId, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

  }

}
