/*
 * Builds the about screen: it inflates the layout, fills the version line from the build's version
 * name and turns on the action bar's up arrow each time the fragment resumes.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.BuildConfig;
import com.pelmerio.airgood.R;

/**
 * Shows the app's name and version.
 */
public class AboutAppFragment extends Fragment {

    public static AboutAppFragment getNewInstance() {
        return new AboutAppFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager adds it; the
        // version text is the R.string.version format filled with BuildConfig.VERSION_NAME.
        View view = inflater.inflate(R.layout.fragment_about_app, container, false);
        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity is null while the fragment is detached, so the up arrow is skipped then; the
        // cast needs a BaseActivity host that has a support action bar.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
