/*
 * Maps a shape code to the matching shape class, either new with style values or decoded from a
 * record buffer. Only the curve, line, rect, circle, erase, hand and text codes are handled. The
 * arrow, view, name tag and rotate codes, and any other code, return null, so callers must check
 * the result.
 */
package com.BriteTor.Ta;

public class TFDrawFactory {

    /**
     * Not every shape uses every argument: erase ignores all three style values, hand uses only
     * the colour, and text uses none.
     */
    public static TFDraw createDraw(int type, int clr, int brushSize, boolean fluor) {
        TFDraw draw;

        switch (type) {
            case TFDraw.kTFXDrawShapeCurve:
                draw = TFDrawCurve.create(clr, brushSize, fluor);
                break;

            case TFDraw.kTFXDrawShapeLine:
                draw = TFDrawLine.create(clr, brushSize, fluor);
                break;

            case TFDraw.kTFXDrawShapeRect:
                draw = TFDrawRect.create(clr, brushSize, fluor);
                break;

            case TFDraw.kTFXDrawShapeCircle:
                draw = TFDrawCircle.create(clr, brushSize, fluor);
                break;

            case TFDraw.kTFXDrawShapeErase:
                draw = TFDrawErase.create();
                break;

            case TFDraw.kTFXDrawShapeHand:
                draw = TFDrawHand.create(clr);
                break;

            case TFDraw.kTFXDrawShapeText:
                draw = TFDrawText.create();
                break;

            default:
                draw = null;
                break;
        }

       return draw;
    }

    /**
     * The type must come from the caller, because the shape classes do not read the type bits
     * back. The buffer must be positioned at the start of the shape's header.
     */
    public static TFDraw createDraw(int type, ByteBuffer dbuf) {
        TFDraw draw;

        switch (type) {
            case TFDraw.kTFXDrawShapeCurve:
                draw = TFDrawCurve.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeLine:
                draw = TFDrawLine.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeRect:
                draw = TFDrawRect.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeCircle:
                draw = TFDrawCircle.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeErase:
                draw = TFDrawErase.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeHand:
                draw = TFDrawHand.create(dbuf);
                break;

            case TFDraw.kTFXDrawShapeText:
                draw = TFDrawText.create(dbuf);
                break;

            default:
                draw = null;
                break;
        }

        return draw;
    }
}
