/*
 * Shows the image file whose path arrives in the "image_file" extra, and recycles its bitmap when
 * the activity is destroyed.
 */
package ru.albeno.mtrade;

import ru.evitrade.app.R;

public class ImageActivity extends android.app.Activity {

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image);
        android.content.Intent intent = getIntent();
        // The extra must be present, since new File(null) throws a NullPointerException.
        String file = intent.getStringExtra("image_file");
        java.io.File photo = new java.io.File(file);
        android.widget.ImageView imageViewImage = findViewById(R.id.imageViewImage);
        imageViewImage.setImageURI(android.net.Uri.fromFile(photo));
    }

    @Override
    public void onDestroy() {
        android.widget.ImageView imageViewImage = findViewById(R.id.imageViewImage);
        android.graphics.drawable.Drawable drawable = imageViewImage.getDrawable();
        // Recycling releases the bitmap's pixel memory at once instead of waiting for garbage
        // collection. The cast assumes the drawable set by setImageURI is a BitmapDrawable.
        if (drawable != null) {
            android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
            bitmap.recycle();
        }
        super.onDestroy();
    }
}
