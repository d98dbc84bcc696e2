import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends Canvas implements Runnable {

    private int frame;
    
	private String[] heroNames = {"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥",
			"杰克", "斗神",};
	private String[] labels;
    private static int menuTop = 117;
    private static int tileWidth = 24;
    private static int tileHeight = 24;
    
	private boolean paused;
    private String currentText;
    private String message;
    private int cursor;
    private Image background;
    private RecordStore recordStore;
    private int frameCount;
    private boolean paused2;
    private Menu cpuProgress;
    private Menu dataStoreD;
    
    private int frameDelay = 30;
    private static byte cellSize = 40;
    
    private String[] creditLines;
    private String[] creditLinesAlt;
    private byte mode = 0;
    private static byte difficulty;
    private static Font font;
    private static int lineHeight;
    private int lastAction;
    private int heldKey;
    private int battleRound;
    private static int gameState;
    private Actor player;
    public static int cameraX;
    private VolumeControl volumeControl;
    private int frameCounter;
    private boolean clearScreen;
    private byte attackIndex;
    private boolean battleOver;



	private boolean tryAttackAhead(Actor actor, Actor target) {

      // The side only selects between skills 0 and 1. Nothing is used unless the gap is over 160,
      // easy mode is on and canAct passes.
      int dist = horizontalDistance(actor, target);

      if (dist > 160) {
         if (isEasyMode() && canAct(this.attackIndex)) {
            useSkill(actor, actor.getSide() == 1 ? 0 : 1);
            return true;
         }
      }

      return false;
   }

   private boolean tryHit(Actor actor) {
      if (canAct(this.attackIndex)) {
         useSkill(actor, actor.getSide() == 1 ? 9 : 10);
         return true;
      }

      return false;
   }

   /**
    * Every living actor gets updateActor while gameState is below 35. The AI steps before it run
    * only when posY > 0, gameState is not 27 and clearScreen is off.
    */
   private void updateUnit(Actor actor) {
      if (!actor.dead) {
         if (this.gameState < 35) {
            if (isPlayerType(actor.type)) {
               if (this.gameState != 31) {
                  // Push rule: when the opponent is in state 1 or 2 and overlaps within its own
                  // width, this actor is carried along by the opponent's speed. This does not
                  // happen if the actor's screen position (posX - cameraX) is past the 320 px
                  // right edge or within half its width of the left edge.
                  if (actor.flags[1] == 0 && (actor.opponent.state == 1 || actor.opponent.state == 2)) {
                     if (Math.abs(actor.opponent.posX - actor.posX) < actor.opponent.width) {
                        if (actor.posX - this.cameraX + actor.width / 2 > 320 || actor.posX - this.cameraX <= actor.width / 2) {
                           actor.opponent.inView = false;
                        } else {
                           actor.opponent.inView = true;
                           actor.posX += actor.opponent.speed;
                        }
                     } else {
                        actor.opponent.inView = false;
                     }
                  } else {
                     actor.opponent.inView = false;
                  }

                  if (actor.opponent.inView) {
                     // Side 2 moves toward +x and side 1 toward -x. State 1 uses speed 2 and state
                     // 2 uses speed 4, with the sign taken from the side.
                     if (actor.opponent.getSide() == 2) {
                        if (actor.opponent.state == 1) {
                           actor.opponent.speed = 2;
                        } else if (this.player.state == 2) {
                           actor.opponent.speed = 4;
                        }
                     } else if (actor.opponent.getSide() == 1) {
                        if (actor.opponent.state == 1) {
                           actor.opponent.speed = -2;
                        } else if (this.player.state == 2) {
                           actor.opponent.speed = -4;
                        }
                     }
                  }
               }
            }

            Actor target = actor.opponent;
            // 转向对手
            if (actor.getSide() == 1 && target.getSide() == 2) {
               if ((byte)(actor.state >> 8) == 0 || actor.canCounter && (byte)(actor.state >> 8) != 2) {
                  if (actor.posX < target.posX) {
                     actor.setSide(2);
                     // State 2 becomes 3 whenever the facing flips, so the actor does not keep
                     // moving with the old facing.
                     if (actor.state == 2) {
                        this.changeActorState(actor, (Actor)null, (short)3);
                     }
                  }
               }
            } else if (actor.getSide() == 2 && target.getSide() == 1) {
               if ((byte)(actor.state >> 8) == 0 || actor.canCounter && (byte)(actor.state >> 8) != 2) {
                  if (actor.posX > target.posX) {
                     actor.setSide(1);
                     if (actor.state == 2) {
                        this.changeActorState(actor, (Actor)null, (short)3);
                     }
                  }
               }
            } else if (actor.getSide() == 2 && target.getSide() == 2) {
               if (actor.posX < target.posX) {
                  if ((byte)(target.state >> 8) == 0) {
                     target.setSide(1);
                  }

                  if (target.state == 2) {
                     this.changeActorState(target, (Actor)null, (short)3);
                  }
               } else {
                  if (actor.canCounter && (byte)(actor.state >> 8) != 2) {
                     actor.setSide(1);
                  }

                  if (actor.state == 2) {
                     this.changeActorState(actor, (Actor)null, (short)3);
                  }
               }
            } else if (actor.getSide() == 1 && target.getSide() == 1) {
               if (actor.posX > target.posX) {
                  if ((byte)(target.state >> 8) == 0) {
                     target.setSide(2);
                  }

                  if (target.state == 2) {
                     this.changeActorState(target, (Actor)null, (short)3);
                  }
               } else {
                  if (actor.canCounter && (byte)(actor.state >> 8) != 2) {
                     actor.setSide(2);
                  }

                  if (actor.state == 2) {
                     this.changeActorState(actor, (Actor)null, (short)3);
                  }
               }
            }

            if (!this.clearScreen && actor.posY > 0 && this.gameState != 27) {
               if (!this.tryCounterAttack(actor, target)) {
                  if (isFlying(target) && this.isIdleState(actor)) {
                     if (isEasyMode()) {
                        this.useSkill(actor, actor.getSide() == 2 ? 9 : 10);
                     } else if (isNormalMode()) {
                        // 3584 = 0x0E00, which is category 14, sub-state 0.
                        this.changeActorState(actor, (Actor)null, (short)3584);
                     }
                  }
               }

               if (actor.attackFrames != 0 && horizontalDistance(actor, target) < 70 && canAct(this.attackIndex)) {
                  useSkill(actor, 11);
               }

               // 257 = 0x0101, which is category 1, sub-state 1.
               if (target.state == 257) {
                  if (actor.shots > 0) {
                     if (canAct(this.attackIndex)) {
                        if (horizontalDistance(actor, target) < 70) {
                           useSkill(actor, 7);
                        } else if (horizontalDistance(actor, target) < 90) {
                           useSkill(actor, 5);
                        } else if (horizontalDistance(actor, target) < 120) {
                           useSkill(actor, 6);
                        }
                     }
                  } else if (canAct(this.attackIndex)) {
                     if (target.kind == 4) {
                        if (horizontalDistance(actor, target) < 70) {
                           useSkill(actor, 8);
                        }
                     } else if (target.kind == 1) {
                        useSkill(actor, 9);
                     } else if (target.kind == 1) {
                        useSkill(actor, 10);
                     }
                  }
               }

               int distance;
               if (canAct(this.attackIndex) && canAct(this.attackIndex)) {
                  distance = horizontalDistance(actor, target);
                  if (distance > 30 && distance < 120 && !isAttackState(target)) {
                     useSkill(actor, actor.getSide() == 2 ? 10 : 9);
                  }
               }

               if (canAct(this.attackIndex) && canAct(this.attackIndex)) {
                  distance = horizontalDistance(actor, target);
                  if (distance < 70 && actor.attackFrames == 0 && !isAttackState(target) && (byte)(target.state >> 8) != 3) {
                     this.halt(actor, 1);
                  }
               }

               tryCounterAttack(actor, target);

               ++actor.ticks;
               
               // Taken when the actor is at least 10 below the target in posY. On first entry it
               // restarts the airPhase 1 plan at action 0.
               if (Math.abs(actor.posY - target.posY) >= 10 && actor.posY <= target.posY) {
                  if (actor.posY < target.posY) {
                     if (actor.airPhase != 1) {
                        actor.action = 0;
                     }

                     actor.airPhase = 1;
                  }
               } else {
                  // A running ground plan with a nonzero action is left alone. Otherwise a new
                  // plan starts at 9, 6 or 7, chosen by frameCounter % 3.
                  if (actor.airPhase == 0 && actor.action != 0) {
                     ;
                  } else if (this.frameCounter % 3 == 0) {
                     // 根据帧计数选择下一个行为
                     setState(actor, 9);
                  } else if (this.frameCounter % 3 == 1) {
                     setState(actor, 6);
                  } else if (this.frameCounter % 3 == 2) {
                     setState(actor, 7);
                  }

                  actor.airPhase = 0;
               }
            }

            if (actor.posY > 0 && this.gameState != 27) {
               switch(actor.state) {
               case 0:
                  if (!this.clearScreen) {
                     if (isEasyMode() && isEasyMode()) {
                        this.useSkill(actor, 4);
                     }

                     // The airPhase 1 plan cycles through actions 0 → 1 → 3 → 2 → 0. Each step
                     // advances once its counter passes 1, and steps 1 and 2 can also advance
                     // through tryDefend.
                     if (actor.airPhase == 1) {
                        switch(actor.action) {
                        case 0: {
                           int dist = horizontalDistance(actor, target);
                           boolean used = false;
                           if (dist < 160) {
                              this.useSkill(actor, actor.getSide() == 1 ? 1 : 0);
                              used = true;
                           }

                           if (used) {
                              ++actor.counter;
                           }

                           if (actor.counter > 1) {
                              setState(actor, 1);
                           }
                           break;
                        }
                        case 1:
                           if (tryDash(actor, target)) {
                              ++actor.counter;
                           }

                           if (actor.counter > 1 || this.tryDefend(actor, target)) {
                              setState(actor, 3);
                           }
                           break;
                        case 2:
                           if (tryAttackAhead(actor, target)) {
                              ++actor.counter;
                           }

                           if (actor.counter > 1 || this.tryDefend(actor, target)) {
                              setState(actor, 0);
                           }
                           break;
                        case 3:
                           ++actor.counter;
                           if (actor.counter > 1) {
                              setState(actor, 2);
                           }
                        }
                     } else if (actor.airPhase == 0) {
                        boolean defending;
                        switch(actor.action) {
                        case 5:
                           if (tryHit(actor)) {
                              this.battleOver = false;
                              ++actor.counter;
                           }

                           if (actor.counter > randomRange(0, 0, 1)) {
                              setState(actor, 10);
                           }
                           break;
                        case 6:
                           if (tryDash(actor, target)) {
                              ++actor.counter;
                              "spt.lv = ".concat(String.valueOf(actor.counter));
                           }

                           defending = tryDefend(actor, target);
                           if (actor.counter > 0 || !defending) {
                              setState(actor, 8);
                           }
                           break;
                        case 7:
                           if (tryAttackAhead(actor, target)) {
                              ++actor.counter;
                              "spt.lv = ".concat(String.valueOf(actor.counter));
                           }

                           if (actor.counter > 1 || !tryDefend(actor, target)) {
                              setState(actor, 5);
                           }
                           break;
                        case 8:
                           ++actor.counter;
                           "spt.lv = ".concat(String.valueOf(actor.counter));
                           // Action 8 counts every frame, so it lasts a randomRange(0, 8, 30)
                           // number of frames unless tryDefend fails first.
                           if (actor.counter > randomRange(0, 8, 30) || !tryDefend(actor, target)) {
                              setState(actor, 7);
                           }
                           break;
                        case 9:
                           if (tryHit(actor)) {
                              ++actor.counter;
                           }

                           if (actor.counter > 1) {
                              setState(actor, 6);
                           }
                           break;
                        case 10:
                           horizontalDistance(actor, target);
                           this.useSkill(actor, actor.getSide() == 1 ? 10 : 9);
                           ++actor.counter;
                           if (actor.counter > 1 || !tryDefend(actor, target)) {
                              setState(actor, 9);
                           }
                           break;
                        }
                     }
                  }
               }
            }
  
            this.updateActor(actor);
         }
      }
   }

   /**
    * The counter is reset here so each action counts its own successes from zero.
    */
   private static void setState(Actor actor, int action) {
      actor.counter = 0;
      actor.action = action;
   }

   /**
    * Level 0 follows easy mode and level 2 follows normal mode. Level 1 ignores difficulty and
    * passes on a randomRange roll of 4 or less. Any other level never passes.
    */
   private boolean canAct(byte level) {
      if (level == 0) {
         return isEasyMode() ? true : false;
      } else if (level == 1) {
         return randomRange(0, 1, 11) <= 4 ? true : false;
      } else {
         return level == 2 ? (isNormalMode() ? true : false) : false;
      }
   }

   /**
    * Only acts outside category 2. The new state 517 = 0x0205 is itself category 2, so repeated
    * calls do nothing until the actor leaves it.
    */
   private void halt(Actor actor, int mode) {
      if ((byte)(actor.state >> 8) != 2) {
         if (actor.speed != 0) {
            actor.speed = 0;
         }

         this.changeActorState(actor, (Actor)null, (short)517);
         setFocus(actor, 16, actor.getSide(), true);
      }

   }

   /**
    * The file is read as 16-bit big-endian chars (DataInputStream.readChar) after the first two
    * bytes are skipped.
    */
   private String[] readLines(String path, int limit) {
      StringBuffer buffer = new StringBuffer();
      LineList lines = new LineList();
      DataInputStream stream = openResource(path);

      try {
         stream.skip(2L);

         char c;
         while((c = stream.readChar()) != -1) {
            if (c == '\n') {
               // The char just before each '\n' is dropped, so lines are expected to end in
               // "\r\n". For example, "ab\r\n" yields "ab".
               buffer.deleteCharAt(buffer.length() - 1);
               lines.add(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(c);
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         closeQuietly(stream);
      }

      // Text after the last '\n' becomes a final line as is, with nothing dropped from its end.
      if (buffer.length() > 0) {
         lines.add(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyTo(result);
      return result;
   }

   /**
    * Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn flipped left-to-right.
    */
   private static void drawFrame(Graphics g, Image img, int x, int y, int anchor) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
   }

   /**
    * Transform 3 is Sprite.TRANS_ROT180, which flips the image both horizontally and vertically.
    */
   private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, 0);
   }
}
