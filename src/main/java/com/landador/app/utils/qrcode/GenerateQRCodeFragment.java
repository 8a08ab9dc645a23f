/*
 * Shows a QR code for a string passed in the arguments, saves it as a JPEG and lets the user share
 * it, with a back button and a decorative grid of logos. onCreateView encodes the value, then
 * saves the image through MediaStore or a FileProvider file depending on the Android release. The
 * resulting URI goes into imageUri, which the share button reads later. The host activity must
 * implement OnBackpressed, and that reference is held only from onAttach to onDetach.
 */
package com.landador.app.utils.qrcode;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;

import timber.log.Timber;

public class GenerateQRCodeFragment extends Fragment {
    public OnBackpressed backpressHandler;
    /**
     * Subfolder under the shared Pictures directory, used as the MediaStore RELATIVE_PATH; the
     * leading dot is part of the folder name.
     */
    public String relativePath=Environment.DIRECTORY_PICTURES+  java.io.File.separator + ".Qr_LandaDor";
    public String qrCodeValue;
    public String fileName = "qr_img.jpg";
    public String placeName;
    public  Uri imageUri = null;
    /**
     * Shared by the MediaStore entry and the share intent, so both describe the same JPEG.
     */
    public String mimeType = "image/jpeg";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement OnBackpressed.
        this.backpressHandler = (OnBackpressed) context;
    }

    @SuppressLint("IntentReset")
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.generate_qrcode, container, false);
        Bundle bundle = getArguments();
        if(bundle != null) {
            qrCodeValue = bundle.getString("qrCodeValue");
            placeName = bundle.getString("placeName");
        }
        Timber.d(qrCodeValue);

        ImageView qrCodeImageView = view.findViewById(R.id.QRCodeImageView);
        TextView placeNameTV = view.findViewById(R.id.qr_code_place_name);
        placeNameTV.setText(placeName);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap bitmap = null;

        // An empty value only shows a toast; bitmap stays null, so Glide below shows the no_image
        // error drawable, and imageUri is not set.
        if (qrCodeValue.length() == 0) {
           Toast.makeText(getActivity(),"Empty data" , Toast.LENGTH_SHORT).show();
        } else {
            try {
                java.util.Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                // Asks for a one-module quiet zone around a 600x600 pixel QR image.
                hintMap.put(EncodeHintType.MARGIN, 1);
                BitMatrix bitMatrix = multiFormatWriter.encode(qrCodeValue, BarcodeFormat.QR_CODE, 600, 600, hintMap);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                // The bitmap is assigned before saving, so the QR code still shows if the save
                // below throws.
                bitmap = barcodeEncoder.createBitmap(bitMatrix);
                File file = Utils.createImageFile(getActivity());
                // From Android 10 the image goes through MediaStore, which also sets imageUri for
                // sharing. Older releases write to the file from Utils.createImageFile and share it
                // through the app's FileProvider.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToMediaStore(bitmap);
                } else {
                    OutputStream fOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                    fOutputStream.close();
                    // The authority is the package name plus .provider, which must match the
                    // FileProvider declared for the app.
                    imageUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".provider", file);
                }
            } catch (WriterException | IOException e) {
                Utils.handleLog(e);
            }
        }
        // CenterCrop runs before RoundedCorners, so the 60-pixel corner radius is cut on the
        // cropped image.
        GlideApp.with(getActivity())
                .load(bitmap)
                .transform(new CenterCrop(), new RoundedCorners(60))
                .error(R.drawable.no_image)
                .into(qrCodeImageView);

        ImageView headerRightIcon = view.findViewById(R.id.header_right_icon);
        ImageView headerLeftIcon = view.findViewById(R.id.header_left_icon);
        TextView headerTitle = view.findViewById(R.id.header_title);

        // Converts dp to pixels for the screen density and truncates; at density 2.0, 11dp becomes
        // 22px and 10dp becomes 20px.
        final int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
        final int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The cast requires the left icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLeftIcon.getLayoutParams();
        layoutParams.setMargins(leftMargin, verticalMargin, 0, verticalMargin);
        headerLeftIcon.setLayoutParams(layoutParams);

        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .into(headerLeftIcon);
        GlideApp.with(getActivity())
                .load(R.drawable.upload2)
                .into(headerRightIcon);

        headerTitle.setText("QR Code");

        View headerLeftLayout = view.findViewById(R.id.header_left_layout);
        headerLeftLayout.setOnClickListener((v) -> {
            // isAdded blocks clicks after detach, when backpressHandler has been set to null.
            if (isAdded()) {
                backpressHandler.onPress();
            }
        });


        View headerRightLayout = view.findViewById(R.id.header_right_layout);
        headerRightLayout.setOnClickListener((v) -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // imageUri is set once the image is saved.
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setData(imageUri);
            // Grants the receiving app read access to the content URI from FileProvider or
            // MediaStore.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(mimeType);
            startActivity(Intent.createChooser(shareIntent, "Share"));
        });

        GridLayout gridLayout = view.findViewById(R.id.images_grid);
        gridLayout.removeAllViews();
        // Six columns by eight rows gives 48 cells; cell i sits at row i / 6 and column i % 6, and
        // the weight 1f splits the space evenly.
        gridLayout.setColumnCount(6);
        gridLayout.setRowCount(8);

        // Rotations in radians for 45, 0, -45 and -45 degrees, picked per cell below.
        double[] angles = new double[]{
                Math.PI/4,
                0,
                -Math.PI/4,
                -Math.PI/4
        };
        for (int i = 0, c = gridLayout.getColumnCount() * gridLayout.getRowCount(); i < c; i++) {
            ImageView imageView = new ImageView(getActivity());
            GridLayout.LayoutParams param = new GridLayout.LayoutParams(GridLayout.spec(i / gridLayout.getColumnCount(), 1f),
                    GridLayout.spec(i % gridLayout.getColumnCount(), 1f));
            param.setMargins(40, 30, 40, 30);
            imageView.setLayoutParams(param);
            gridLayout.addView(imageView);

            // A logo goes only where row and column share parity, giving a checkerboard: cell 0
            // (row 0, column 0) and cell 7 (row 1, column 1) get one, and cell 1 does not.
            if(i / gridLayout.getColumnCount() % 2 == i % gridLayout.getColumnCount() % 2) {
                GlideApp.with(getActivity())
                        .load(R.drawable.ic_logo)
                        .fitCenter()
                        .into(imageView);
            }

            // The index is (column + 4 - (row / 2) % 2) % 4, so rows 0-1 use column % 4 and rows
            // 2-3 shift by one; cell 14 (row 2, column 2) gives (2 + 4 - 1) % 4 = 1, which is 0
            // degrees. Empty cells are rotated too.
            imageView.setRotation((float) Math.toDegrees(
                    angles[(i % gridLayout.getColumnCount() + 4 - (i / gridLayout.getColumnCount() / 2 % 2)) % angles.length]
            ));
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the activity after detach.
        this.backpressHandler = null;
    }
    /**
     * Inserts a MediaStore image row under relativePath, writes the JPEG at quality 95 into it and
     * leaves its URI in imageUri. RELATIVE_PATH needs Android 10, and only the Android 10 and
     * later branch calls this. The fragment must be attached, since getActivity supplies the
     * ContentResolver.
     */
    public final void saveToMediaStore(@NonNull Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put( MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        ContentResolver resolver = getActivity().getContentResolver();
        OutputStream stream = null;
        try {
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            imageUri = resolver.insert(collection, values);
            if (imageUri == null) {
                // A null insert result becomes an IOException, so the caller's catch handles it
                // like a write failure.
                throw new IOException("Failed to create new MediaStore record.");
            }
            stream = resolver.openOutputStream(imageUri);
            // compress returns false when encoding fails; that is treated like an I/O error, so
            // the row is removed.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                throw new IOException("Failed to save bitmap.");
            }
        } catch (IOException e) {
            if (imageUri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(imageUri, null, null);
            }
            // Rethrown after cleanup, so onCreateView logs it.
            throw e;
        } finally {
            // Closing also runs after the delete on the failure path.
            if (stream != null) {
                stream.close();
            }
        }
    }
}
