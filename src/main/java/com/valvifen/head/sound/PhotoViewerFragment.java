package com.valvifen.head.sound;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo gallery: a bundled photo with its title and caption in a sliding panel.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_SHOWN = "captions_shown";

    private ImageLoader imageLoader;
    private SlidingPanel captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsShown, ImageLoader imageLoader) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_SHOWN, captionsShown);

        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The loader is kept only in a field, not in the arguments, so it is lost when the page is
        // recreated.
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.photo_caption_panel);
        // False skips the slide, so a new view starts in its saved state without animating.
        captionPanel.setShown(args.getBoolean(ARG_CAPTIONS_SHOWN), false);

        // A page that the fragment manager recreates after a restart comes without its loader.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }
        ImageView photoView = view.findViewById(R.id.photo_image);
        imageLoader.load(args.getString(ARG_ASSET_PATH), photoView);

        // A long press opens the activity's photo menu (set as wallpaper, share).
        registerForContextMenu(photoView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, updateCaptions only records the state in the arguments until a new view is
        // made.
        captionPanel = null;
    }

    /**
     * Shows or hides the caption panel, at once when forced, else sliding. The state is kept in the
     * arguments, so a view made later, or the page restored after a restart, starts in it.
     */
    public void updateCaptions(boolean shown, boolean force) {
        // The arguments are written first, so the state holds even when there is no view to
        // change.
        getArguments().putBoolean(ARG_CAPTIONS_SHOWN, shown);
        if (captionPanel != null) {
            // Forced means no slide, so the panel changes at once.
            captionPanel.setShown(shown, !force);
        }
    }
}
