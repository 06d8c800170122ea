/**
 * Checks a level's unlock rules against the shared Game state, reading conditions and
 * altConditions as flat byte arrays of (type, argument) pairs, two bytes at a time. Type 1
 * requires the player level to be at least the argument. Type 2 requires turnCount to be below it.
 * Type 3 requires a flag byte to be nonzero. Type 4 names a blocking id. The disabled field gates
 * only the first three methods, which return false on an empty or disabled rule, while isAvailable
 * treats an empty altConditions as available.
 */
public final class LevelFile {
   // Pairs of (condition type, argument).
   byte[] conditions;
   /**
    * Uses the same pair layout as conditions but is read only by isAvailable, which takes type-3
    * flags from unlockedFlags instead of completedFlags.
    */
   byte[] altConditions;
   byte[][] optionConditions;
   byte[][] altOptionConditions;
   byte minLevel;
   byte maxLevel;
   byte minCount;
   byte maxCount;
   boolean disabled;
   private final Game player;

   public LevelFile(Game player) {
      this.player = player;
   }

   /**
    * Returns true only when every pair passes, and any type-4 pair fails the rule outright. For
    * example, {1,5,3,2} needs level 5 or more and a nonzero completedFlags[2]. The array length
    * must be even, or reading conditions[i + 1] throws, and a negative flag byte also throws when
    * it is used as an index.
    */
   final boolean isSatisfied() {
      if(this.conditions.length == 0) {
         return false;
      } else if(this.disabled) {
         return false;
      } else {
         for(int i = 0; i < this.conditions.length; i += 2) {
            switch(this.conditions[i]) {
            case 1:
               if(this.player.getLevel() < this.conditions[i + 1]) {
                  return false;
               }
               break;
            case 2:
               if(this.player.turnCount >= this.conditions[i + 1]) {
                  return false;
               }
               break;
            case 3:
               if(this.player.completedFlags[this.conditions[i + 1]] == 0) {
                  return false;
               }
               break;
            case 4:
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Treats flagIndex as already set. Level and turn pairs must still pass, and type-4 pairs are
    * ignored here.
    */
   final boolean isSatisfiedFor(int flagIndex) {
      if(this.conditions.length == 0) {
         return false;
      } else if(this.disabled) {
         return false;
      } else {
         for(int i = 0; i < this.conditions.length; i += 2) {
            switch(this.conditions[i]) {
            case 1:
               if(this.player.getLevel() < this.conditions[i + 1]) {
                  return false;
               }
               break;
            case 2:
               if(this.player.turnCount >= this.conditions[i + 1]) {
                  return false;
               }
               break;
            }
         }

         // Every flag condition other than the given one must already be set.
         boolean hasFlagCondition = false;
         for(int i = 0; i < this.conditions.length; i += 2) {
            switch(this.conditions[i]) {
            case 3:
               hasFlagCondition = true;
               byte flag;
               if((flag = this.conditions[i + 1]) != flagIndex && this.player.completedFlags[flag] == 0) {
                  return false;
               }
               break;
            }
         }

         // Returns false when the rule has no type-3 pair at all. For example, {3,4,3,7} with
         // flagIndex 4 passes once completedFlags[7] is nonzero, whatever flag 4 holds.
         return hasFlagCondition;
      }
   }

   /**
    * Returns true when the level and turn pairs pass and some type-4 argument equals id, without
    * checking type-3 flags. Because id is compared with a signed byte, ids outside -128..127 never
    * match.
    */
   final boolean isBlockedBy(int id) {
      if(this.conditions.length == 0) {
         return false;
      } else if(this.disabled) {
         return false;
      } else {
         for(int i = 0; i < this.conditions.length; i += 2) {
            switch(this.conditions[i]) {
            case 1:
               if(this.player.getLevel() < this.conditions[i + 1]) {
                  return false;
               }
               break;
            case 2:
               if(this.player.turnCount >= this.conditions[i + 1]) {
                  return false;
               }
               break;
            }
         }

         for(int i = 0; i < this.conditions.length; i += 2) {
            switch(this.conditions[i]) {
            case 4:
               if(this.conditions[i + 1] == id) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Ignores disabled and type-4 pairs. Only level, turn and unlocked-flag pairs can make the
    * level unavailable.
    */
   public final boolean isAvailable() {
      if(this.altConditions.length == 0) {
         return true;
      } else {
         for(int i = 0; i < this.altConditions.length; i += 2) {
            switch(this.altConditions[i]) {
            case 1:
               if(this.player.getLevel() < this.altConditions[i + 1]) {
                  return false;
               }
               break;
            case 2:
               if(this.player.turnCount >= this.altConditions[i + 1]) {
                  return false;
               }
               break;
            case 3:
               if(this.player.unlockedFlags[this.altConditions[i + 1]] == 0) {
                  return false;
               }
               break;
            }
         }

         return true;
      }
   }
}
