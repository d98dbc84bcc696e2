import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends Canvas implements Runnable
{
    private int frame;
    private String[] heroNames =
    {
        "风间仁","白头山","艾丽莎","雷武龙","凌晓雨","里奥","杰克","斗神"
    };
    private String[] labels;
    private static int tileHeight = 24;
    private boolean paused;
    private String message;
    private int cursor;
    private int cursorY;
    private Image background;
    private RecordStore recordStore;
    private int frameCounter2 = 0;
    private boolean paused2;
    private Menu dataStoreD;
    private int bottomLimit = 290;
    private int frameDelay = 30;
    private int roundTimer;
    private static byte cellSize = 40;
    private int frameTick;
    private String[] creditLines;
    private String[] creditLinesAlt;
    private byte mode = 0;
    private static Font font;
    private static int lineHeight;
    private int heroIndex;
    private int cursorY2;
    private int lastAction;
    private int keyCode;
    private int spare;
    private int combo;
    private static int gameState;
    private Actor player;
    public boolean actionPressed;
    public static int cameraX;
    private static int mapWidth;
    private LineList effectList;
    private static byte characterType;
    private static byte currentSection;
    private byte[] keyBuffer;
    private String helpText;
    private boolean screenClear;
    private boolean[] imageLoaded;
    private boolean[] enabledFlags;
    private boolean confirmHeld;
    private int creditTimer;
    private byte attackIndex;
    private boolean battleOver;

    // Advances the tutorial by one step when the expected key is pressed
    private void handleKeyInput(int key)
    {
        // The held-confirm flag is cleared on every key, whether or not the key advances a step.
        confirmHeld = false;
        // creditTimer is the tutorial step, 0 to 7. Every step except 0 and 7 waits until both
        // fighters are back in state 0, so a key pressed mid-animation is ignored.
        switch(creditTimer)
        {
        case 0: // '\0'
            if(key == 1 || key == 116)
            {
            	creditTimer = 1;
                player.jumpType = 4;
                changeActorState(player, null, (short)256);
            }
            break;

        case 1: // '\001'
            if((key == 103 || key == 5) && player.state == 0 && player.opponent.state == 0)
            {
            	creditTimer = 2;
                changeActorState(player, null, (short)512);
            }
            break;

        case 2: // '\002'
            if(key == 109 && player.state == 0 && player.opponent.state == 0)
            {
            	creditTimer = 3;
                player.energy = 100;
                changeActorState(player, null, (short)9);
                triggerEvent(1, 1, true);
            }
            break;

        case 3: // '\003'
            if(key == 118 && player.state == 0 && player.opponent.state == 0)
            {
            	creditTimer = 4;
                changeActorState(player, null, (short)513);
                halt(player, 0);
                // Setting this flag lets the 513 move chain into 528 when its animation ends, for
                // character types 6 and 8.
                imageLoaded[0] = true;
            }
            break;

        case 4: // '\004'
            if(key == 98 && player.state == 0 && player.opponent.state == 0)
            {
            	creditTimer = 5;
                // The flag is set before 516 starts, because 516 leads to 514, which reads this
                // flag to decide whether to launch the projectile.
                imageLoaded[1] = true;
                changeActorState(player, null, (short)516);
                halt(player, 0);
            }
            break;

        case 5: // '\005'
            if(key == 114 && player.state == 0 && player.opponent.state == 0)
            {
                // The opponent acts first, then the player starts a jump with jumpType 1.
                useSkill(player.opponent, 9);
            	creditTimer = 6;
                player.jumpType = 1;
                changeActorState(player, null, (short)256);
            }
            break;

        case 6: // '\006'
            if(key == 110 && player.state == 0 && player.opponent.state == 0)
            {
            	creditTimer = 7;
                // Must be set before 520 runs, because 520 leads to 515, and 515 only chains into
                // 521 while this flag is set.
                imageLoaded[2] = true;
                changeActorState(player, null, (short)520);
                halt(player, 0);
            }
            break;

        case 7: // '\007'
            if(key == 103 || key == 5)
            {
                enterScene(22, false);
                helpText = null;
            	// Back to the first step, so the tutorial can run again.
            	creditTimer = 0;
            }
            break;
        }
    }

    private void updateActor(Actor actor)
    {
        // Pushing only applies to player-type controllers, and never while gameState is 31.
        if(isPlayerType(actor.controller) && gameState != 31)
        {
            if(actor.animInfo[1] == 0 && ((actor.opponent.state == 1) | (actor.opponent.state == 2)))
            {
                if(Math.abs(actor.opponent.posX - actor.posX) < actor.opponent.width)
                {
                    // The actor must stay on screen to be pushed. With width 40 and cameraX 0,
                    // posX must be in 21..300.
                    if((actor.posX - cameraX) + ((actor.width) / 2) <= 320 && (actor.posX - cameraX) > ((actor.width) / 2))
                    {
                        actor.opponent.pushing = true;
                        // The pushed actor moves by the opponent's own speed, so the two stay in
                        // contact.
                        actor.posX += actor.opponent.speedX;
                    } else
                    {
                        actor.opponent.pushing = false;
                    }
                } else
                {
                    actor.opponent.pushing = false;
                }
            } else
            {
                actor.opponent.pushing = false;
            }
            if(actor.opponent.pushing)
            {
                if(actor.opponent.getFacing() == 2)
                {
                    if(actor.opponent.state == 1)
                    {
                        actor.opponent.speedX = 2;
                    } else
                    if(player.state == 2)
                    {
                        actor.opponent.speedX = 4;
                    }
                } else
                if(actor.opponent.getFacing() == 1)
                {
                    if(actor.opponent.state == 1)
                    {
                        actor.opponent.speedX = -2;
                    } else
                    if(player.state == 2)
                    {
                        actor.opponent.speedX = -4;
                    }
                }
            }
        }
        // The high byte of the state selects its group
        switch((byte)(actor.state >> 8))
        {
        default:
            return;

        case 0: // '\0'
        	// Group 0 falls through to the ground snap and the low-state switch below.
        	break;

        case 1: // '\001'
            switch(actor.state)
            {
            default:
                break;

            case 256:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)257);
                    return;
                }
                break;

            case 257:
            case 258:
                // An air attack needs the actor to be airborne (speedY not 0). It is refused right
                // after states 2816, 529 or 530, and while gameState is 27.
                if((((keyCode == 103 || keyCode == 5) && actor.controller == 0) || (actor.controller != 0 && combo == 11)) && (actor.speedY != 0) && (actor.prevState != 2816) && (actor.prevState != 529) && (actor.prevState != 530) && (actor.state != 530) && gameState != 27)
                {
                    changeActorState(actor, null, (short)530);
                }
                // Frames step 7 to 8 to 9 only once the actor has stopped rising.
                if(actor.speedY >= 0)
                {
                    if(actor.animDone)
                    {
                        if(actor.animInfo[1] == 7)
                        {
                            setFrame(actor, 8, actor.getFacing(), false);
                        } else
                        if(actor.animInfo[1] == 8)
                        {
                            setFrame(actor, 9, actor.getFacing(), false);
                        }
                    }
                }
                clampToScreen(actor);
                // Landing needs downward speed and a position at or below groundY.
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    changeActorState(actor, null, (short)259);
                }
                updateSprite(actor);
                return;

            case 259:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)0);
                }
                break;
            }
            return;

        case 2: // '\002'
            if(actor.state == 516)
            {
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)514);
                    return;
                }
            } else
            if(actor.state == 520)
            {
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)515);
                    return;
                }
            } else
            if(actor.state == 530 || actor.state == 514 || actor.state == 513 || actor.state == 515 || actor.state == 521 || actor.state == 535 || actor.state == 528 || actor.state == 517 || actor.state == 518)
            {
                if(actor.animDone)
                {
                    if(actor.state == 530 && (actor.speedY != 0))
                    {
                        changeActorState(actor, null, (short)258);
                    } else if(actor.state == 529 && (actor.speedY >= 0))
                    {
                        changeActorState(actor, null, (short)258);
                        setFrame(actor, 9, actor.getFacing(), true);
                    } else if(actor.state == 513 && (actor.speedY >= -4))
                    {
                        // The 528 follow-up works from either side: the player's character type
                        // with imageLoaded[0], or the section type with enabledFlags[0] when the
                        // opponent is player-controlled.
                        if(((characterType == 6 || characterType == 8) && imageLoaded[0] && actor.controller == 0) || ((currentSection == 6 || currentSection == 8) && enabledFlags[0] && actor.opponent.controller == 0))
                        {
                            changeActorState(actor, null, (short)528);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 514 || actor.state == 518)
                    {
                        int idx = 0;
                        int types[] = {
                            6, 2, 1, 4, 3, 5, 8
                        };
                        // The loop leaves idx below types.length only if some listed type is
                        // unlocked on either side.
                        for(; idx < types.length; idx++)
                        {
                            if(((characterType == types[idx] && imageLoaded[1] && actor.controller == 0) || (currentSection == types[idx] && enabledFlags[1] && actor.opponent.controller == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            // The unlock is used up here, so each flag launches one projectile.
                            if(imageLoaded[1])
                            {
                                imageLoaded[1] = false;
                            }
                            if(enabledFlags[1])
                            {
                                enabledFlags[1] = false;
                            }
                            actor.projectile.hidden = false;
                            if(isSkillActive(actor, 1))
                            {
                                actor.projectile.posY = actor.posY;
                            } else
                            if(isSkillActive(actor, 4))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else
                            if(isSkillActive(actor, 3))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else
                            if(isSkillActive(actor, 5))
                            {
                                actor.projectile.posY = actor.posY - 40;
                            } else if (isSkillActive(actor, 8)) {
                                actor.projectile.posY = actor.posY - 50;
                            } else
                            {
                                // Default launch height. For example, posY 200 and height 80 give
                                // 200 - 40 - 20 = 140.
                                actor.projectile.posY = (actor.posY - actor.height / 2) - 20;
                            }
                            actor.projectile.groundY = actor.groundY;
                            // The projectile spawns one body width ahead in the facing direction
                            // and flies at 15 per frame.
                            actor.projectile.posX = actor.posX + (actor.getFacing() == 2 ? actor.width : -actor.width);
                            actor.projectile.speedX = actor.getFacing() == 1 ? -15 : 15;
                            setFrame(actor.projectile, 0, actor.getFacing(), true);
                            changeActorState(actor, null, (short)519);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 517)
                    {
                        changeActorState(actor, null, (short)518);
                    } else if(actor.state == 515)
                    {
                        int idx = 0;
                        int types[] = {
                            6, 2, 1, 5
                        };
                        for(; idx < types.length; idx++)
                        {
                            // enabledFlags[2] and imageLoaded[2] are not cleared here, so this
                            // chain stays open while they are set.
                            if(((characterType == types[idx] && imageLoaded[2] && actor.controller == 0) || (currentSection == types[idx] && enabledFlags[2] && actor.opponent.controller == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            changeActorState(actor, null, (short)521);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else if(actor.state == 521)
                    {
                        int idx = 0;
                        // Only type 5 continues from 521 into 535.
                        int types[] = {
                            5
                        };
                        for(; idx < types.length; idx++)
                        {
                            if(((characterType == types[idx] && imageLoaded[2] && actor.controller == 0) || (currentSection == types[idx] && enabledFlags[2] && actor.opponent.controller == 0)) )
                            {
                                break;
                            }
                        }

                        if(idx < types.length)
                        {
                            changeActorState(actor, null, (short)535);
                        } else
                        {
                            changeActorState(actor, null, (short)0);
                        }
                    } else
                    {
                        changeActorState(actor, null, (short)0);
                    }
                }
                clampToScreen(actor);
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    // State 513 is left out here, so its own 528 or 0 transition above decides
                    // what happens after landing.
                    if(actor.state != 513)
                    {
                        actor.driftX = 0;
                        actor.speedX = 0;
                        changeActorState(actor, null, (short)0);
                    }
                }
                updateSprite(actor);
            } else
            {
                if(actor.animDone)
                {
                    // This always steps the player's counter, whichever actor finished. It cycles
                    // 0, 1, 2, 3, 0.
                    player.comboStep++;
                    if(player.comboStep > 3)
                    {
                        player.comboStep = 0;
                    }
                    changeActorState(actor, null, (short)0);
                }
            }

            // Both branches return, so group 2 states skip the ground snap and keep their airborne
            // Y.
            if(((actor.controller == 0 ? 1 : 0) != 0))
            {
                handleInteraction(player, player.opponent);
                return;
            } else
            {
                handleInteraction(actor, player);
                return;
            }

        case 3: // '\003'
        	
            switch(actor.state)
            {
            default:
            	break;

            case 768:
            case 769:
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)0);
                    return;
                }
                break;

            case 770:
            case 771:
            case 772:
                clampToScreen(actor);
                if(actor.speedY > 0 && actor.posY >= actor.groundY)
                {
                    if(actor.animInfo[1] == 24)
                    {
                        changeActorState(actor, null, (short)772);
                    } else
                    if(actor.animInfo[1] == 25)
                    {
                        // With screenClear set, the actor stops sliding and its effect is hidden.
                        // Without it, a landing on any frame other than 24 or 25 goes to 1792.
                        if(screenClear)
                        {
                            actor.speedX = 0;
                            actor.effect.hidden = true;
                        }
                        setFrame(actor, 26, actor.getFacing(), true);
                    } else if(!screenClear)
                    {
                        changeActorState(actor, null, (short)1792);
                    }
                }
                if(actor.controller == 0)
                {
                    // This is set on every frame the player-controlled actor spends in 770..772,
                    // not only on landing. It makes tryDefend refuse from then on.
                    battleOver = true;
                }
                updateSprite(actor);
                break;
            }
            return;

        case 7: // '\007'
            // Zero or negative hp overrides every other group 7 state.
            if(actor.hp <= 0)
            {
                changeActorState(actor, null, (short)3840);
                return;
            }
            switch(actor.state)
            {
            case 1792: 
                // A 1792 entered from 773 waits here instead of advancing to 2048.
                if(actor.prevState != 773)
                {
                    if(actor.animDone)
                    {
                        changeActorState(actor, null, (short)2048);
                    }
                }
                break;

            case 1793: 
                if(actor.animDone)
                {
                    changeActorState(actor, null, (short)2049);
                }
                break;
            }
            return;

        case 8: // '\b'
            if(actor.animDone)
            {
                changeActorState(actor, null, (short)0);
            }
            return;

        case 14: // '\016'
            switch(actor.state)
            {
            case 3584: 
                if(actor.animDone)
                {
                    // The guard state is renewed for as long as the opponent stays in an attack
                    // state.
                    if(isAttackState(actor.opponent))
                    {
                        changeActorState(actor, null, (short)3584);
                    } else
                    {
                        changeActorState(actor, null, (short)0);
                    }
                }
                break;

            default:
                break;
            }
            break;
        }
        // Every state that reaches this point is snapped to the ground.
        actor.posY = actor.groundY;
        switch(actor.state)
        {
        case 0: // '\0'
            return;

        case 9: // '\t'
            if(actor.animDone)
            {
                changeActorState(actor, null, (short)0);
                return;
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 16: // '\020'
            int collision = checkCollision(actor);
            // The edge code is in the upper 16 bits. A negative value means no edge was hit.
            int edge = collision >> 16;
            if(edge >= 0)
            {
                switch(edge)
                {
                default:
                    break;

                case 65: // 'A'
                case 129: // '\201'
                    // Left clamp puts the centre half a width in. For example, width 40 gives posX
                    // 20.
                    actor.posX = actor.width >> 1;
                    actor.speedX = 0;
                    actor.driftX = 0;
                    break;

                case 66: // 'B'
                case 130: // '\202'
                    actor.speedX = 0;
                    actor.driftX = 0;
                    // Right clamp. For example, mapWidth 640 and width 40 give 638 - 20 = 618.
                    actor.posX = (mapWidth - 2) - (actor.width >> 1);
                    break;

                case 1: // '\001'
                    actor.posX = actor.width >> 1;
                    actor.speedX = 0;
                    break;

                case 2: // '\002'
                    actor.speedX = 0;
                    actor.posX = (mapWidth - 2) - (actor.width >> 1);
                    break;

                case 8: // '\b'
                    actor.speedX = 0;
                    // 320 is the screen width used throughout as the right screen limit.
                    actor.setPosition(320 - (actor.width >> 1));
                    break;

                case 4: // '\004'
                    actor.setPosition(actor.width >> 1);
                    actor.speedX = 0;
                    break;
                }
            }
            if(actor.state == 3)
            {
                // An idle player facing an attacking opponent turns this actor's state-3 move into
                // the 3584 guard.
                if(isAttackState(player.opponent))
                {
                    if (isIdleState(player))
                        changeActorState(actor, null, (short)3584);
                }
            } else
            if(actor.state == 8 && actor.animDone)
            {
                changeActorState(actor, null, (short)0);
            }
            updateSprite(actor);
            break;
        }
    }

    /**
     * Returns false on every path. Callers rely only on its side effects on position and speed.
     */
    private boolean clampToScreen(Actor actor)
    {
        if(actor.speedX != 0)
        {
            // While flying on frames 18..20, horizontal motion stops when both fighters are
            // crowded against the same screen edge.
            if(isFlying(actor))
            {
                if(((actor.opponent.posX - cameraX) > (320 - actor.width) && (actor.posX - cameraX) > ((320 - (actor.width << 1)) - (actor.width >> 1))) || ((actor.opponent.posX - cameraX) < actor.width && (actor.posX - cameraX) < (actor.width << 1)))
                {
                    actor.speedX = 0;
                    return false;
                }
            }
        }
        int collision = checkCollision(actor);
        int edge = collision >> 16;
        if(edge >= 0)
        {
        	switch(edge)
        	{
        	case 65: // 'A'
        	case 129: // '\201'
        		actor.posX = actor.width >> 1;
        		actor.speedX = 0;
        		actor.driftX = 0;
        		break;

        	case 66: // 'B'
        	case 130: // '\202'
        		actor.speedX = 0;
        		actor.driftX = 0;
        		// Unlike updateActor, this right-edge clamp subtracts a full width rather than
        		// half.
        		actor.posX = (mapWidth - 2) - (actor.width);
        		break;

        	case 1: // '\001'
        		// A jump with jumpType 2 is allowed past the left edge.
        		if((byte)(actor.state >> 8) != 1 || actor.jumpType != 2)
        		{
        			actor.posX = actor.width >> 1;
        			actor.speedX = 0;
        		}
        		break;

        	case 2: // '\002'
        		actor.speedX = 0;
        		if(actor.controller != 0)
        		{
        			actor.posX = mapWidth - (actor.width / 2);
        		} else
        		{
        			actor.posX = mapWidth - (actor.width / 2);
        		}
        		break;

        	case 8: // '\b'
        		// A jump with jumpType 1 is not pulled back at the screen's right edge. The other
        		// cases place the actor a quarter width inside it.
        		if((byte)(actor.state >> 8) != 1 || actor.jumpType != 1)
        		{
        			actor.speedX = 0;
        			actor.setPosition(320 - (actor.width >> 2));
        		}
        		break;

        	case 4: // '\004'
        		actor.setPosition(actor.width >> 1);
        		actor.speedX = 0;
        		break;
        	}
        }
        return false;
    }

    private boolean isIdleState(Actor actor)
    {
        if((byte)(actor.state >> 8) == 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isSkillActive(Actor actor, int type)
    {
        // The player side matches on characterType. The other side matches on currentSection and
        // needs controller to equal the type.
        if((characterType == type && actor.controller == 0) || (currentSection == type && actor.controller == type))
        {
            return true;
        }
        return false;
    }

    private boolean isAttackState(Actor actor)
    {
        if((byte)(actor.state >> 8) == 2)
        {
            return true;
        }
        return false;
    }

    private static boolean isFlying(Actor actor)
    {
        switch(actor.animInfo[1])
        {
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
            return true;
        }
        return false;
    }

    private static int horizontalDistance(Actor actor, Actor other)
    {
        return Math.abs(actor.posX - other.posX);
    }

    private static boolean isEasyMode()
    {
        if(randomRange(0, 1, 11) <= 2)
        {
            return true;
        }
        return false;
    }

    private static boolean isNormalMode()
    {
        if(randomRange(0, 1, 11) <= 8)
        {
            return true;
        }
        return false;
    }

    private boolean tryCounterAttack(Actor actor, Actor other)
    {
        if(isAttackState(other))
        {
            // 70 is the close range shared with tryDefend.
            if(horizontalDistance(actor, other) < 70)
            {
                if(isIdleState(actor))
                {
                    if(canAct(attackIndex))
                    {
                        if(canAct(attackIndex))
                        {
                            // The counter is the 3584 guard state, which holds while the other
                            // actor keeps attacking.
                            changeActorState(actor, null, (short)3584);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean tryDefend(Actor actor, Actor other)
    {
        if(battleOver)
        {
            return false;
        }
        int distance = horizontalDistance(actor, other);
        // Does not act while the other actor is attacking or in a group 3 state.
        if(distance < 70 && actor.cooldown == 0 && canAct(attackIndex) && !isAttackState(other) && (byte)(other.state >> 8) != 3)
        {
            if(canAct(attackIndex))
            {
                performAction(actor, 1);
            }
            // Returns true once the outer checks pass, even if the second canAct check skips the
            // action.
            return true;
        }
        return false;
    }

    private boolean tryDash(Actor actor, Actor other)
    {
        int distance = horizontalDistance(actor, other);
        if(distance > 160 && canAct(attackIndex))
        {
            // Skill 2 is used when facing 1, otherwise skill 3. A dash needs more than 160 of
            // horizontal distance.
            useSkill(actor, actor.getFacing() == 1 ? 2 : 3);
            return true;
        } else
        {
            return false;
        }
    }

}
