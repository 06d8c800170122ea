/**
 * Three byte buffers with their used lengths, plus a position; copyFrom copies the lengths and
 * position, then the used parts of the first two buffers and all of the third.
 */
final class StateSnapshot {
    byte[] stateA = new byte[10];
    byte lengthA;
    byte[] stateB = new byte[10];
    byte lengthB;
    int position;
    byte[] stateC = new byte[5];
    byte lengthC;

    StateSnapshot(Game game) {
    }

    final void copyFrom(StateSnapshot source) {
        lengthC = source.lengthC;
        lengthA = source.lengthA;
        lengthB = source.lengthB;
        position = source.position;
        System.arraycopy(source.stateA, 0, stateA, 0, lengthA);
        System.arraycopy(source.stateB, 0, stateB, 0, lengthB);
        System.arraycopy(source.stateC, 0, stateC, 0, stateC.length);
    }
}
