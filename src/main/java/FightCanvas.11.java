import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FightCanvas extends Canvas implements Runnable {
   private int frame;
   private String[] heroNames = new String[]{"风间仁", "白头山", "艾丽莎", "雷武龙", "凌晓雨", "里奥", "杰克", "斗神"};
   private String[] labels;
   private static int menuTop = 117;
   private static int tileHeight = 24;
   private boolean paused;
   private int cursor;
   private int cursorY;
   private int colorMode;
   private int frameCount;
   private boolean paused2;
   private Menu dataStoreD;
   private int bottomLimit = 290;
   private int frameDelay = 30;
   private int frameTick;
   private String[] creditLinesAlt;
   private Actor enemy;
   private static Font font;
   private static int lineHeight;
   private int cursorY2;
   private int lastAction;
   private boolean autoPlay2;
   private int battleRound;
   private static int gameState;
   private int controlMode;
   public boolean actionPressed;
   public static int cameraX;
   private static int mapWidth;
   private short[][] collisionMap;
   private int collisionTileWidth;
   private int attackPower;
   private LineList effectList;
   private boolean inBattle;
   private static String[] imageNames;
   /**
    * Indexed in parallel with imageNames; each slot holds an image, sprite data or text lines, or
    * null when not loaded.
    */
   private static Object[] cache;
   private boolean clearScreen;
   private byte attackIndex;

   private Object loadResource(int resourceIndex)
   {
      String fileName = imageNames[resourceIndex];

      // Each resource is built once and served from the cache until one of the clear methods drops
      // it.
      if (cache[resourceIndex] == null)
      {
         if (fileName.toLowerCase().endsWith("png"))
            cache[resourceIndex] = createImageFromPack(fileName);
         else if (fileName.toLowerCase().endsWith("ani"))
            cache[resourceIndex] = loadSpriteData(fileName);
         else if (fileName.toLowerCase().endsWith("pnc"))
         {
            // a .pnc entry holds pairs of old and new colours in hex, followed by the PNG to recolour
            String[] pack = readLines(fileName, 2);

            String imagePath = pack[pack.length - 1];

            // The last line is the image path, so every line before it is a colour.
            int[] colorMapping = new int[pack.length - 1];

            for (int i = 0; i < colorMapping.length; i++)
            {
               colorMapping[i] = Integer.parseInt(pack[i].trim(), 16);
            }

            Object[] images = cache;
            byte[] packData = readResourceBytes(imagePath);

            if (packData != null && colorMapping != null)
            {
               // Offset 8 skips the 8-byte PNG signature, so the scan starts at the first chunk.
               int chunkOffset = 8;

               // find the PLTE chunk
               while (packData[chunkOffset + 4] != 80 || packData[chunkOffset + 5] != 76 || packData[chunkOffset + 6] != 84 || packData[chunkOffset + 7] != 69)
               {
                  int chunkLength = readInt32(packData, chunkOffset);
                  // Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC,
                  // so the next chunk starts 4 + length + 8 bytes on; an IHDR of length 13 at
                  // offset 8 puts the next chunk at 33.
                  chunkOffset += 4 + chunkLength + 8;
               }

               // The PLTE length field counts data bytes at 3 per entry, so 768 bytes give 256
               // colours.
               int maxPaletteIndex = readInt32(packData, chunkOffset);

               int colorCount = maxPaletteIndex / 3;
               int oldIndex = 0;

               // replace every palette entry that matches an old colour with its new colour
               for (int i = chunkOffset + 8; oldIndex < colorCount; i += 3)
               {
                  // Even entries of colorMapping are old colours and odd entries their
                  // replacements; a trailing unpaired entry is ignored.
                  for (int y = 0; y < colorMapping.length >> 1; y++)
                  {
                     // The byte casts sign-extend the colour parts so they compare equal with the
                     // signed bytes read from the file; 0xFF becomes -1 on both sides.
                     int oldR = (byte) (colorMapping[(y << 1)] >> 16);
                     int oldG = (byte) (colorMapping[(y << 1)] >> 8);
                     int oldB = (byte) colorMapping[(y << 1)];

                     int x = packData[i];
                     int fileLength = packData[(i + 1)];
                     int Min = packData[(i + 2)];

                     if ((oldR != x) || (oldG != fileLength) || (oldB != Min))
                     {
                        continue;
                     }

                     packData[i] = (byte) (colorMapping[((y << 1) + 1)] >> 16);
                     packData[(i + 1)] = (byte) (colorMapping[((y << 1) + 1)] >> 8);
                     packData[(i + 2)] = (byte) colorMapping[((y << 1) + 1)];

                     // The first matching pair wins, so a replaced colour is never matched again
                     // against later pairs.
                     break;
                  }

                  oldIndex++;
               }

               // recompute the CRC of the PLTE chunk (type and data)
               int crcStart = chunkOffset + 8 - 4;

               // The bytes to hash are the palette data plus the 4 type bytes; 256 colours give
               // 772.
               int k = colorCount * 3 + 4;
               int m = -1;

               // This is the standard reflected CRC-32 table PNG uses, rebuilt on every recolour.
               int[] kTemp = new int[256];

               for (int i = 0; i < kTemp.length; i++)
               {
                  int fileLength = i;

                  for (int y = 0; y < 8; y++)
                  {
                     if ((fileLength & 0x1) == 1)
                        fileLength = 0xEDB88320 ^ fileLength >>> 1;
                     else {
                        fileLength >>>= 1;
                     }
                  }
                  kTemp[i] = fileLength;
               }

               for (int i = crcStart; i < k + crcStart; i++)
               {
                  int MinLowByte = (byte)packData[i];

                  m = kTemp[((m ^ MinLowByte) & 0xFF)] ^ m >>> 8;
               }

               // CRC-32 starts from all ones and is inverted at the end.
               m = m ^ 0xFFFFFFFF;

               int iTemp = chunkOffset + 8 + maxPaletteIndex;

               // The CRC sits right after the data and PNG stores it big-endian, high byte first.
               packData[iTemp] = (byte) (m >>> 24);
               packData[(iTemp + 1)] = (byte) (m >> 16);
               packData[(iTemp + 2)] = (byte) (m >> 8);
               packData[(iTemp + 3)] = (byte) m;
            }

            // images is the same array as cache, so this fills the cache slot.
            images[resourceIndex] = Image.createImage(packData, 0, packData.length);
         }
         else if (fileName.toLowerCase().endsWith("txt"))
         {
            cache[resourceIndex] = readLines(fileName, 2);
         }
         else
         {
            fileName.toLowerCase().endsWith("pak");
         }
      }

      return cache[resourceIndex];
   }

   private void loadResourceNamed(String fileName) {
      for (int i = 0; i < imageNames.length; i++) {
         if (imageNames[i].compareTo(fileName) == 0) {
            this.loadResource(i);
            return;
         }
      }
   }

   private void preloadResources(int[] indexArray) {
      for (int index : indexArray) {
         this.loadResource(index);
      }
   }

   private void preloadResource(int index) {
      this.loadResource(index);
   }

   private static void clearResourceCache() {
      for (int i = 0; i < cache.length; i++) {
         cache[i] = null;
      }
      // Dropping the references first lets the collector reclaim the images.
      System.gc();
   }

   private static void clearResource(int index) {
      cache[index] = null;
      System.gc();
   }

   private static void clearResourceNamed(String fileName) {
      for (int i = 0; i < imageNames.length; i++) {
         // The stored name is lowercased before the compare, so fileName only matches when given
         // in lower case; loadResourceNamed compares case-sensitively.
         if (imageNames[i].toLowerCase().compareTo(fileName) == 0) {
            clearResource(i);
            return;
         }
      }
   }

   /**
    * Sorts arr1 ascending and makes the same swaps in arr2, so paired entries stay aligned; arr2
    * must be at least as long as arr1.
    */
   private void sortPairs(int[] arr1, int[] arr2) {
      this.quickSortPairs(arr1, arr2, 0, arr1.length - 1);
   }

   private void quickSortPairs(int[] arr1, int[] arr2, int left, int right) {
      // Only the left partition recurses; the right one is handled by looping, which keeps the
      // stack depth down.
      while (true) {
         // The middle element is parked at right and used as the pivot.
         int mid = (left + right) / 2;
         swapInts(arr1, mid, right);
         swapInts(arr2, mid, right);

         int pivot = arr1[right];
         int i = left - 1;
         int j = right;

         while (true) {
            i++;
            if (arr1[i] >= pivot) {
               while (j != 0) {
                  j--;
                  if (arr1[j] <= pivot) {
                     break;
                  }
               }

               swapInts(arr1, i, j);
               swapInts(arr2, i, j);

               if (i >= j) {
                  break;
               }
            }
         }

         // undo the swap made after the indices crossed
         swapInts(arr2, i, j);
         swapInts(arr1, i, j);

         // After the indices cross, i is where the pivot belongs.
         mid = i;
         swapInts(arr1, mid, right);
         swapInts(arr2, mid, right);

         // A partition of one element is already sorted and is skipped.
         if (mid - left > 1) {
            this.quickSortPairs(arr1, arr2, left, mid - 1);
         }

         if (right - mid > 1) {
            left = mid + 1;
            continue;
         }

         return;
      }
   }

   private static void swapInts(int[] arr, int i, int j) {
      int temp = arr[i];
      arr[i] = arr[j];
      arr[j] = temp;
   }

   private int[] tileCenter(int tileX, int tileY) {
      int[] centre = new int[2];
      // Tiles are 16 pixels (shift by 4); half of collisionTileWidth and attackPower is added, so
      // with 16 both ways tile (2,3) centres at (40,56).
      centre[0] = (tileX << 4) + (this.collisionTileWidth >> 1);
      centre[1] = (tileY << 4) + (this.attackPower >> 1);
      return centre;
   }

   private int tileIndexAt(int px, int py) {
      if (px < 0 || py < 0 || px > this.collisionMap[0].length * this.collisionTileWidth || py > this.collisionMap.length * this.attackPower) {
         return -1;
      }

      int tx = px >> 4;
      int ty = py >> 4;
      // Row-major index; with 20 columns, pixel (40,56) falls in tile 3*20+2 = 62.
      int index = ty * this.collisionMap[0].length + tx;

      return index;
   }

   private int actorTileIndex(Actor actor) {
      return this.tileIndexAt(actor.posX + actor.speedX, actor.posY + actor.speedY);
   }

   private int tileAt(int px, int py) {
      return this.tileValueAt(this.tileIndexAt(px, py));
   }

   /**
    * Any bad index, including -1 from tileIndexAt, throws and is returned as -1; stored values are
    * cut to a byte.
    */
   private byte tileValueAt(final int tileIndex) {
      try {
         final int tileCountX = this.collisionMap[0].length;
         final int row = tileIndex / tileCountX;
         final int col = tileIndex % tileCountX;
         return (byte) this.collisionMap[row][col];
      } catch (final Exception e) {
         return -1;
      }
   }

   /**
    * Returns -1 when nothing is hit, otherwise a flag in the upper half and the tile index in the
    * low 16 bits: 0x1/0x2 map edges, 0x10/0x20 a higher tile to the left/right, 0x4/0x8 screen
    * edges, 0x40/0x80 vertical moves off the map.
    */
   private int checkCollision(final Actor actor) {
      final int speedX = actor.speedX;
      final int speedY = actor.speedY;

      int targetX = actor.posX + speedX;
      int targetY = actor.posY + speedY;

      if (speedX != 0) {
         final int startVal = tileAt(actor.posX, actor.posY);
         final int sign = speedX > 0 ? 1 : 0;

         int adjTile;
         scan:
         {
            if (Math.abs(actor.posX + targetX) >= 16 || Math.abs(actor.posY + targetY) >= 16) {
               int firstTile = tileAt(actor.posX, actor.posY);

               int step = 1;
               if (actor.posX > targetX || actor.posY > targetY) {
                  step = -1;
               }

               // walk the covered area and stop at the first tile that differs from the starting one
               for (int y = actor.posY; step == 1 ? y <= targetY : y >= targetY; y += step) {
                  for (int x = actor.posX; step == 1 ? x <= targetX : x >= targetX; x += step) {
                     int tile = tileAt(x, y);
                     if (firstTile != tile) {
                        adjTile = tile;
                        break scan;
                     }
                  }
               }
               adjTile = firstTile;
            } else {
               adjTile = tileAt(targetX, targetY);
            }
         }

         final int flag = actorTileIndex(actor);

         // Map edges are checked before tiles and screen edges, so they take precedence.
         if (targetX <= actor.width >> 1 && speedX < 0) {
            return 0x00010000 | (flag & 0x0000FFFF);
         }

         if (targetX >= this.collisionMap[0].length * this.collisionTileWidth - (actor.width >> 1) && speedX > 0) {
            return 0x00020000 | (flag & 0x0000FFFF);
         }

         // Only a higher tile value blocks; an off-map result of -1 never does.
         if (startVal < adjTile && adjTile >= 0) {
            return (sign != 0) ? (0x00200000 | (flag & 0x0000FFFF)) : (0x00100000 | (flag & 0x0000FFFF));
         }

         if (targetX - cameraX <= actor.width >> 1) {
            return 0x00040000 | (flag & 0x0000FFFF);
         }

         // The right screen edge is 320 pixels past cameraX, less half the actor's width.
         if (targetX - cameraX >= 320 - (actor.width >> 1)) {
            return 0x00080000 | (flag & 0x0000FFFF);
         }
      } else if (speedY != 0) {
         final int sign = speedY > 0 ? 1 : 0;
         final int adjTile = tileAt(targetX, targetY);
         final int flag = actorTileIndex(actor);

         if (adjTile == -1) {
            // A downward move off the map also stops vertical movement.
            if (sign != 0) {
               actor.speedY = 0;
               return 0x00800000 | (flag & 0x0000FFFF);
            }
            return 0x00400000 | (flag & 0x0000FFFF);
         }
      }

      return -1;
   }

   /**
    * The first actor loses hp; the amount comes from the second actor's damage for its current
    * move.
    */
   private boolean applyAttack(Actor attacker, Actor defender) {
      int idx;
      int flyModifier;

      if (attacker.hp > 0) {
         idx = 0;
         int targetAction = defender.currentMove[1];

         // An unknown move id leaves idx at 0, so the first move's damage is used.
         for (int j = 0; j < defender.moveIds.length; j++) {
            if (targetAction == defender.moveIds[j]) {
               idx = j;
               break;
            }
         }

         int baseDamage = defender.moveDamage[idx];
         flyModifier = 0;

         if (attacker.state == 3584 && isFlying(defender)) {
            // For example 100 damage against a flying target in state 3584 becomes 5.
            baseDamage /= 20;
            flyModifier = 1;
         }

         if (defender.rageTime > 0) {
            // Rage adds half again, so 40 becomes 60.
            baseDamage += baseDamage >> 1;
         }

         if (attacker.type == 0) {
            // With attackIndex 1 this takes 30 off the damage.
            baseDamage -= 15 * (3 - this.attackIndex);
         }

         attacker.hp -= baseDamage;

         // Both gauges grow from the final damage: a quarter normally, a tenth when flying; 80
         // damage gives 20 and 10.
         int damageReflection = (flyModifier != 0) ? baseDamage / 10 : baseDamage >> 2;
         this.addGauge(defender, damageReflection);
         this.addGauge(attacker, damageReflection / 2);
      }

      // In game state 27 hp is pinned at 1, so no one is knocked out.
      if (gameState == 27) {
         attacker.hp = 1;
      } else if (attacker.hp <= 0) {
         this.clearScreen = true;
         this.autoPlay2 = true;
         // State 0x302 is entered only once, and true is returned only on that transition.
         if (attacker.state != 0x302) {
            this.changeActorState(attacker, defender, (short) 0x302);
            attacker.hp = 0;
            return true;
         }
      }

      return false;
   }

   private void resolveCollision(Actor actor1, Actor actor2) {
      // Bit 2 of the direction pushes the second actor right and bit 1 left, 6 pixels, or 10 in
      // state 518.
      if ((actor1.getDirection() & 2) != 0) {
         actor2.speedX = 6;

         if (actor1.state == 518) {
            actor2.speedX = 10;
         }
      } else if ((actor1.getDirection() & 1) != 0) {
         actor2.speedX = -6;
         if (actor1.state == 518) {
            actor2.speedX = -10;
         }
      }

      int collisionResult = this.checkCollision(actor2);
      // A result of -1 shifts to -1, so moves without a collision skip the switch.
      int collisionType = collisionResult >> 16;
      if (collisionType >= 0) {
         switch (collisionType) {
            case 1:
               actor1.speedX = actor1.state == 518 ? 4 : 1;
               actor2.posX = actor2.width >> 1;
               break;
            case 2:
               actor1.speedX = actor1.state == 518 ? -4 : -1;
               actor2.posX = mapWidth - (actor2.width >> 1);
               break;
            case 4:
               actor2.moveToX(actor2.width >> 1);
               actor2.speedX = 0;
               break;
            case 8:
               actor2.speedX = 0;
               actor2.moveToX(320 - (actor2.width >> 1));
               break;
            case 65:
               actor2.posX = actor2.width >> 1;
               actor2.speedX = 0;
               actor2.speedY = 0;
               break;
            case 129:
               actor2.posX = actor2.width >> 1;
               actor2.speedX = 0;
               actor2.speedY = 0;
               break;
            default:
               break;
         }
      }

      // Sprites are refreshed only after the positions have been corrected.
      this.updateSprite(actor2);
      this.updateSprite(actor1);
   }

   private boolean handleInteraction(Actor attacker, Actor defender) {
      int result;
      // The states 768 to 771 set below all have high byte 3, so a defender already in one of them
      // is not hit again.
      if (this.isOverlapping(attacker, defender) && (byte) (defender.state >> 8) != 3 && defender.hp > 0) {
         switch (defender.type) {
            case 0:
               // With controlMode set, only state 533 can hit an actor of type 0.
               if (this.controlMode != 0 && attacker.state != 533) {
                  return false;
               }
               defender.hitTimer = 0;
               // A defender with jumpTime set skips the move table and falls through to state 770
               // below.
               result = defender.jumpTime != 0 ? 1 : 0;
               if (result == 0) {
                  if (defender.state == 3584) {
                     if (Math.abs(attacker.speedX) > 0) {
                        attacker.speedX = attacker.speedX > 0 ? 2 : -2;
                     }

                     if (isFlying(attacker)) {
                        this.applyAttack(defender, attacker);
                     }

                     this.updateLinkedSprite(defender, true, 2);
                     this.resolveCollision(attacker, defender);
                     return true;
                  }

                  switch (attacker.currentMove[1]) {
                     case 11:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 12:
                     case 14:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 15:
                        this.changeActorState(defender, attacker, (short)769);
                        return true;
                     case 16:
                        this.changeActorState(defender, attacker, (short)768);
                        return true;
                     case 18:
                        this.changeActorState(defender, attacker, (short)771);
                        return true;
                     case 19:
                        this.changeActorState(defender, attacker, (short)771);
                        return true;
                     case 20:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     case 30:
                        this.changeActorState(defender, attacker, (short)770);
                        return true;
                     default:
                        return true;
                  }
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               result = defender.jumpTime != 0 ? 1 : 0;
               if (result == 0) {
                  if (defender.state == 3584) {
                     this.changeActorState(defender, null, (short)3584);
                     this.updateLinkedSprite(defender, true, 2);
                     if (Math.abs(attacker.speedX) > 0) {
                        attacker.speedX = attacker.speedX > 0 ? 2 : -2;
                     }

                     if (isFlying(attacker)) {
                        this.applyAttack(defender, attacker);
                     }

                     this.resolveCollision(attacker, defender);
                     return true;
                  }

                  if (attacker.type == 0) {
                     switch (attacker.currentMove[1]) {
                        case 11:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 12:
                        case 14:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 15:
                           if (defender.state == 531) {
                              this.changeActorState(attacker, defender, (short)770);
                           }

                           this.changeActorState(defender, attacker, (short)769);
                           return true;
                        case 16:
                           if (defender.state == 531) {
                              this.changeActorState(attacker, defender, (short)770);
                           }

                           this.changeActorState(defender, attacker, (short)768);
                           return true;
                        case 18:
                           this.changeActorState(defender, attacker, (short)771);
                           return true;
                        case 19:
                           this.changeActorState(defender, attacker, (short)771);
                           return true;
                        case 20:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        case 30:
                           this.changeActorState(defender, attacker, (short)770);
                           return true;
                        default:
                           return true;
                     }
                  }
                  return true;
               }
               break;
            default:
               return true;
         }

         this.changeActorState(defender, attacker, (short)770);
         return true;
      } else if (attacker.projectile != null && !attacker.projectile.finished && this.isOverlapping(attacker.projectile, defender) && (byte) (defender.state >> 8) != 3) {
         // The projectile switches to frame 1 on contact, before the defender reacts.
         this.setFrame(attacker.projectile, 1, attacker.projectile.getDirection(), true);
         switch (defender.type) {
            case 0:
               this.changeActorState(defender, attacker, (short)770);
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               this.changeActorState(defender, attacker, (short)770);
               break;
            default:
               break;
         }

         return true;
      } else {
         return false;
      }
   }

   private void setActorState(Actor actor, short state) {
      this.changeActorState(actor, null, state);
   }

   private void changeActorState(Actor actor, Actor source, short newState) {
      // prevState and stateTime change, and handleAction runs, only when the state really changes.
      if (actor.state != newState) {
         actor.prevState = actor.state;
         actor.state = newState;
         actor.stateTime = 0;
         switch (actor.type) {
            case 0:
               handleAction(actor, source, newState);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               // Types 1 to 8 fall through to the checks below, which match none of them.
               handleAction(actor, source, newState);
            default:
               break;
         }
      }

      // Types 9, 10 and 12 reset their frame even when the state is unchanged; type 9 does so only
      // for states 0 to 3.
      if (actor.type == 9) {
         switch (newState) {
            case 0:
               setFrame(actor, newState, actor.getDirection(), true);
               autoPlay2 = true;
               break;
            case 1:
               setFrame(actor, newState, actor.getDirection(), true);
               autoPlay2 = true;
               break;
            case 2:
               setFrame(actor, newState, actor.getDirection(), true);
               autoPlay2 = true;
               break;
            case 3:
               setFrame(actor, newState, actor.getDirection(), true);
               autoPlay2 = true;
         }

         return;
      } else if (actor.type == 10) {
         inBattle = false;
         setFrame(actor, newState, actor.getDirection(), true);

         return;
      } else if (actor.type == 12) {
         setFrame(actor, newState, actor.getDirection(), true);
         return;
      }
   }
}
