package unnamed;

class ShapeParser {

  private static JsonReader.Options payloadKeys = JsonReader.Options.of("s", "e", "o", "nm", "m", "hd");

  /**
   * Reads one shape object. Each case number is a position in payloadKeys, so reordering that list
   * changes which field a key fills. Unknown keys are skipped, and absent ones stay null (false
   * for hidden).
   */
  static ShapeData parseShape(JsonReader reader, com.airbnb.lottie.d composition) {
    String name = null;
    ShapeData.Type type = null;

    AnimatableValue startValue = null;
    AnimatableValue endValue = null;
    AnimatableValue offset = null;

    boolean hidden = false;

    while (reader.hasNext()) {
      switch (reader.selectName(payloadKeys)) {
        case 0:
          startValue = AnimatableParser.parse(reader, composition, false);
          break;
        case 1:
          endValue = AnimatableParser.parse(reader, composition, false);
          break;
        case 2:
          offset = AnimatableParser.parse(reader, composition, false);
          break;
        case 3:
          name = reader.nextString();
          break;
        case 4:
          type = ShapeData.Type.fromInt(reader.nextInt());
          break;
        case 5:
          hidden = reader.nextBoolean();
          break;
        default:
          reader.skipValue();
      }
    }

    return new ShapeData(name, type, startValue, endValue, offset, hidden);
  }
}
