/*
 * Checks triggers, goal conditions and number formatting directly on a Game that has no canvas and
 * is not playing. The helper creates the Game with flag arrays of fixed size, and each test sets
 * single fields on it to switch one condition at a time. LevelFile triggers and Requirement goals
 * read those fields each time they are asked, so a change made to the Game shows in the very next
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the levels: triggers, goal conditions and the score figures, on a Game that is
 * not playing.
 */
public class RulesTest {

   static Game game() {
      // Condition values index these arrays, so they must stay below 8 completed flags, 3 unlocked
      // flags, 13 active counts and 4 stars.
      Game game = new Game(null);
      game.completedFlags = new byte[8];
      game.unlockedFlags = new byte[3];
      game.activeCounts = new byte[13];
      game.stars = new byte[4];
      return game;
   }

   /**
    * Takes ints so the tests read easily, then narrows them to bytes; when alt is left out,
    * altConditions is an empty array.
    */
   static LevelFile trigger(Game game, int[] conditions, int... alt) {
      LevelFile trigger = new LevelFile(game);
      trigger.conditions = bytes(conditions);
      trigger.altConditions = bytes(alt);
      return trigger;
   }

   static byte[] bytes(int... values) {
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < values.length; ++i) {
         // The cast keeps only the low byte, so values above 127 wrap around, for example 200
         // becomes -56.
         bytes[i] = (byte) values[i];
      }
      return bytes;
   }

   @Test
   public void aTriggerWaitsForItsEventsTurnsAndLevelAndFiresOnlyWhileLive() {
      Game game = game();
      LevelFile trigger = trigger(game, new int[]{3, 4, 3, 3});
      // Event 4 counts as happening, but event 3 must have happened before.
      assertFalse(trigger.isSatisfiedFor(4));
      game.completedFlags[3] = 1;
      assertTrue(trigger.isSatisfiedFor(4));
      // A disabled trigger fails even when its events have been met.
      trigger.disabled = true;
      assertFalse(trigger.isSatisfiedFor(4));
      // Turn and level bounds; a trigger with no event pair never fires.
      game.turnCount = 3;
      assertFalse(trigger(game, new int[]{2, 3, 3, 4}).isSatisfiedFor(4));
      assertFalse(trigger(game, new int[]{1, 2, 3, 4}).isSatisfiedFor(4));
      assertFalse(trigger(game, new int[]{2, 5}).isSatisfiedFor(4));
   }

   @Test
   public void aLiveTriggerBlocksItsPieceAndAvailabilityFollowsOtherTriggers() {
      Game game = game();
      // {3, 3, 4, 5} blocks piece 5 but not piece 4, and only while the trigger is not disabled.
      LevelFile blocker = trigger(game, new int[]{3, 3, 4, 5});
      assertTrue(blocker.isBlockedBy(5));
      assertFalse(blocker.isBlockedBy(4));
      blocker.disabled = true;
      assertFalse(blocker.isBlockedBy(5));
      // The alt pair (3, 1) makes availability wait for unlockedFlags[1]; the trigger built below
      // without it is available from the start.
      LevelFile follower = trigger(game, new int[]{3, 4}, 3, 1);
      assertFalse(follower.isAvailable());
      game.unlockedFlags[1] = 1;
      assertTrue(follower.isAvailable());
      assertTrue(trigger(game, new int[]{3, 4}).isAvailable());
   }

   @Test
   public void goalConditionsReadPiecesCountsStarsScoreAndTime() {
      Game game = game();
      Requirement goal = new Requirement(game, (byte) 1);
      goal.conditions = new byte[0];
      // An empty list always passes.
      assertTrue(goal.checkConditions());
      goal.conditions = bytes(2, 5, 7, 5, 2);
      assertFalse(goal.checkConditions());
      game.activeCounts[5] = 1;
      game.activeCounts[7] = 1;
      // The counts at 5 and 7 are set, but the list still fails until orderCount reaches 2.
      assertFalse(goal.checkConditions());
      game.orderCount = 2;
      assertTrue(goal.checkConditions());
      goal.conditions = bytes(7, 1, 3, 10, 50, 11, 20);
      game.stars[1] = 3;
      game.score = 40;
      game.time = 30;
      assertTrue(goal.checkConditions());
      // Raising the score from 40 to 60 passes the 50 in the list, and the goal fails.
      game.score = 60;
      assertFalse(goal.checkConditions());
      goal.conditions = bytes(13);
      assertFalse(goal.checkConditions());
      // isFixed makes the goal pass even with condition 13, which fails on its own.
      goal.isFixed = true;
      assertTrue(goal.checkConditions());
   }

   @Test
   public void numbersAreGroupedByThousands() {
      // Groups are split with dots, three digits at a time from the right.
      assertEquals("1.234.567", GameCanvas.formatNumber(1234567));
   }
}
