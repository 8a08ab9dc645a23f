/*
 * Callback of the image compression task started when a place is saved with a picture. It holds no
 * request state of its own: it takes the parameter JSON from the caller, adds the picture, and
 * picks create or update from the fragment's placeId. The result then goes to
 * UpdatePlacePictureListener or CreatePlacePictureListener, both given the same fragment.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.compressImage.IImageCompressTaskListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Receives the compressed place picture, adds it to the already built place parameters as
 * "coverData" and then sends the create or the update, as savePlace does without a picture.
 */
public class PlaceImageCompressListener implements IImageCompressTaskListener {

    public final AddNewPlaceFragment fragment;
    public final JSONObject placeParameters;

    public PlaceImageCompressListener(AddNewPlaceFragment fragment, JSONObject placeParameters) {
        this.fragment = fragment;
        this.placeParameters = placeParameters;
    }

    @Override
    public void onComplete(File compressed) {
        try {
            // The compressed file is read back as Base64. A JSONException on put is only logged,
            // and the request is then sent without the picture.
            String encodedImage = Utils.encodeImageToBase64(fragment.getActivity(), Uri.fromFile(compressed));
            placeParameters.put("coverData", encodedImage);
        } catch (JSONException e) {
            Utils.handleLog(e);
        }

        // A non-empty placeId means the place exists and is updated; a null or empty one means a
        // new place is created.
        if (!TextUtils.isEmpty(fragment.placeId)) {
            // Same address lookup as savePlace when no coordinates are known.
            if (fragment.location == null || (TextUtils.isEmpty(fragment.location.getLat()) && TextUtils.isEmpty(fragment.location.getLng())))
                fragment.geocodeAddress(fragment.addressText.getText().toString());
            fragment.placeRepository.update(fragment.placeId, placeParameters, new UpdatePlacePictureListener(fragment));
        } else {
            fragment.placeRepository.save(placeParameters, new CreatePlacePictureListener(fragment));
        }
    }

    @Override
    public void onError(Throwable error) {
        // On a compression failure nothing is sent; the loader goes off so the user can save again.
        Timber.e("onError %s", error.getMessage());
        UtilsView.disableLoader(fragment.rootView);
    }
}
