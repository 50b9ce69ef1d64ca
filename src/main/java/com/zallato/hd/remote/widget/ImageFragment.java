/*
 * A fragment whose view is a single ImageView, cropped to fill, showing the drawable resource set
 * before the view is created.
 */
package com.zallato.hd.remote.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** A page that shows one picture. */
public class ImageFragment extends Fragment {
    private int mImageRes;

    /**
     * Returns this so the resource can be set right where the fragment is constructed; it must be
     * called before onCreateView runs.
     */
    public ImageFragment setImageRes(int imageRes) {
        mImageRes = imageRes;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(mImageRes);
        return imageView;
    }
}
