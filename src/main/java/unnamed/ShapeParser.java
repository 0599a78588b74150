/*
 * Reads a trim-path shape object from a Lottie JSON stream into a ShapeTrimPath. Each property
 * name is matched against payloadKeys by position: s, e and o become the start, end and offset
 * animatable floats, nm the name, m the trim type id, and hd the hidden flag. Unknown keys are
 * skipped, and any absent key leaves null or false in the result.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.content.ShapeTrimPath;
import com.airbnb.lottie.parser.AnimatableValueParser;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

class ShapeParser {

  private static JsonReader.Options payloadKeys = JsonReader.Options.of("s", "e", "o", "nm", "m", "hd");

  static ShapeTrimPath parseShape(JsonReader reader, LottieComposition composition) throws IOException {
    String name = null;
    ShapeTrimPath.Type type = null;

    AnimatableFloatValue startValue = null;
    AnimatableFloatValue endValue = null;
    AnimatableFloatValue offset = null;

    boolean hidden = false;

    // beginObject is not called here, so the reader must already be inside the shape object. The
    // loop stops at its last name.
    while (reader.hasNext()) {
      switch (reader.selectName(payloadKeys)) {
        case 0:
          startValue = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 1:
          endValue = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 2:
          offset = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 3:
          name = reader.nextString();
          break;
        case 4:
          type = ShapeTrimPath.Type.forId(reader.nextInt());
          break;
        case 5:
          hidden = reader.nextBoolean();
          break;
        default:
          reader.skipValue();
      }
    }

    return new ShapeTrimPath(name, type, startValue, endValue, offset, hidden);
  }
}
