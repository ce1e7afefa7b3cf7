/*
 * Draws a white ring over the disc that CircleTransform produces, on the same result bitmap.
 */
package pro.zensatro.cardif.utils.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The circle crop of CircleTransform with a white ring around its edge.
 */
public class CircleTransformWithBorder extends CircleTransform {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = super.transform(source);
        float radius = result.getWidth() / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius / 8);
        // The stroke is centred on the path: with radius 120, a width of 15 drawn at 112.5 spans
        // 105 to 120 and ends at the disc's edge.
        new Canvas(result).drawCircle(radius, radius, radius - radius / 16, paint);
        return result;
    }

    @Override
    public String key() {
        return "circle_border";
    }
}
