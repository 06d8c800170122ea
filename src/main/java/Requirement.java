/**
 * Holds one rule record whose type is queried through the isType methods and whose conditions byte
 * array is evaluated against the owning Game. checkConditions reads the array as a run of opcodes,
 * each followed by its operands, and fails at the first unmet test.
 */
public final class Requirement 
{

    public String label;
    public byte type;
    public byte priority;
    public byte group;
    public boolean isEnabled;
    public boolean isHidden;
    public boolean isRequired;
    public boolean isFixed;
    byte minLevel;
    byte minStars;
    byte minRating;
    public byte[] pairs;
    public byte[] extra;
    byte ruleD;
    byte[] dataC;
    byte[][] dataRows;
    byte ruleE;
    byte[] dataD;
    byte[][] dataRows2;
    public byte mode;
    public byte[] conditions;
    public byte flags;
    public int count;
    private final Game owner;

    /**
     * conditions is not set here; it must be assigned before checkConditions reads its length.
     */
    public Requirement(Game owner, byte type) {
        this.owner = owner;
        // minLevel, minStars and minRating start at -1; ruleD and ruleE keep the default 0.
        minRating = (this.minLevel = (this.minStars = -1));
        this.type = type;
    }

    public final boolean isTypeTwo() {
        if (type == 2) {
            return true;
        }
        return false;
    }

    public final boolean isTypeZero() {
        if (type == 0) {
            return true;
        }
        return false;
    }

    public final boolean isTypeOne() {
        if (type == 1) {
            return true;
        }
        return false;
    }

    /**
     * An empty list or isFixed passes without reading any condition.
     */
    public final boolean checkConditions() {
        if (conditions.length == 0) {
            return true;
        }
        if (isFixed) {
            return true;
        }
        int n;
        byte b;
        int i = 0;
        while (i < conditions.length) {
            // i always points at the next opcode. A value outside 1 to 13 consumes no operand, so
            // the following byte is read as an opcode.
            switch (b = conditions[i++]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // For opcodes 1 to 4 the opcode is also a count of item bytes that follow, all
                    // of which must be held; e.g. {2, 5, 9} needs items 5 and 9.
                    for (n = 0; n < b; ++n) {
                        byte item = conditions[i++];
                        if (!owner.hasItem(item)) {
                            return false;
                        } 
                    } 
                    break;

                case 5:
                    b = conditions[i++];
                    // Opcodes 5 and 6 take one operand as an inclusive minimum or maximum for
                    // getCount.
                    if (owner.getCount() < b) {
                        return false;
                    }
                    break;
                case 6:
                    b = conditions[i++];
                    if (owner.getCount() > b) {
                        return false;
                    }
                    break;
                case 7:
                    b = conditions[i++];
                    // Opcodes 7 and 8 take an index into owner.stars and a bound; e.g. {7, 2, 3}
                    // fails while stars[2] is below 3.
                    byte b2 = conditions[i++];
                    if (owner.stars[b] < b2) {
                        return false;
                    }
                    break;
                case 8:
                    b = conditions[i++];
                    b2 = conditions[i++];
                    if (owner.stars[b] > b2) {
                        return false;
                    }
                    break;
                case 9:
                    b = conditions[i++];
                    // Opcodes 9 to 12 bound score and time the same way. Operands are signed
                    // bytes, so a stored 200 compares as -56.
                    if (owner.score < b) {
                        return false;
                    }
                    break;
                case 10:
                    b = conditions[i++];
                    if (owner.score > b) {
                        return false;
                    }
                    break;
                case 11:
                    b = conditions[i++];
                    if (owner.time < b) {
                        return false;
                    }
                    break;
                case 12:
                    b = conditions[i++];
                    if (owner.time > b) {
                        return false;
                    }
                    break;
                // Opcode 13 always fails.
                case 13:
                    return false;
            }
        }

        // Reaching the end with no failed test means every condition holds.
        return true;
    }
}
