import javax.microedition.lcdui.Graphics;

/**
 * The actors on the map, kept sorted by depth: lower posY first, so actors further down the
 * screen are drawn over those above them; depth breaks ties.
 */
public final class ActorLayer {
  Actor[] actors;

  public final void addUnit(Actor actor) {
    if (actor == null || indexOf(actor) >= 0) {
      return;
    }
    actor.removed = false;
    if (actors == null) {
      actors = new Actor[] { actor };
    } else {
      Actor[] grown = new Actor[actors.length + 1];
      System.arraycopy(actors, 0, grown, 0, actors.length);
      grown[actors.length] = actor;
      actors = grown;
    }
    sort();
  }

  public final void removeUnit(Actor actor) {
    int i = indexOf(actor);
    if (i < 0) {
      return;
    }
    Actor[] shrunk = new Actor[actors.length - 1];
    System.arraycopy(actors, 0, shrunk, 0, i);
    System.arraycopy(actors, i + 1, shrunk, i, actors.length - i - 1);
    actors = shrunk;
  }

  /** Puts the party on the layer: the leader and the members in the battle team are shown. */
  public final void setUnits(BattleUnit[] party) {
    for (int i = 0; party != null && i < party.length; i++) {
      if (party[i] == null) {
        continue;
      }
      addUnit(party[i]);
      party[i].active = i == 0 || party[i].visible;
    }
    sort();
  }

  private int indexOf(Actor actor) {
    for (int i = 0; actors != null && i < actors.length; i++) {
      if (actors[i] == actor) {
        return i;
      }
    }
    return -1;
  }

  private static boolean contains(Actor[] list, Actor actor) {
    for (int i = 0; list != null && i < list.length; i++) {
      if (list[i] == actor) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when any rect meets a rect of the given type of an active, enabled actor that is not in
   * the ignore list.
   */
  public final boolean checkCollision(short[] rects, Actor[] ignore, int type) {
    if (rects == null || actors == null) {
      return false;
    }
    for (int a = 0; a < actors.length; a++) {
      Actor other = actors[a];
      if (other == null || !other.active || !other.enabled || other.removed || contains(ignore, other)) {
        continue;
      }
      short[] bounds = other.getBounds(type);
      if (bounds == null) {
        continue;
      }
      for (int i = 0; i + 3 < rects.length; i += 4) {
        for (int j = 0; j + 3 < bounds.length; j += 4) {
          if (TileMap.overlaps(rects, i, bounds, j)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Drops removed actors and re-sorts by depth (insertion sort: the order barely changes). */
  public final void sort() {
    if (actors == null) {
      return;
    }
    int kept = 0;
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] != null && !actors[i].removed) {
        actors[kept++] = actors[i];
      }
    }
    if (kept != actors.length) {
      Actor[] exact = new Actor[kept];
      System.arraycopy(actors, 0, exact, 0, kept);
      actors = exact;
    }
    for (int i = 1; i < actors.length; i++) {
      Actor cur = actors[i];
      int j = i - 1;
      while (j >= 0 && deeper(actors[j], cur)) {
        actors[j + 1] = actors[j];
        j--;
      }
      actors[j + 1] = cur;
    }
  }

  private static boolean deeper(Actor a, Actor b) {
    if (a.posY != b.posY) {
      return a.posY > b.posY;
    }
    return a.depth > b.depth;
  }

  /** Draws every actor in depth order, in map coordinates. */
  public final void draw(Graphics g) {
    for (int i = 0; actors != null && i < actors.length; i++) {
      if (actors[i] != null && !actors[i].removed) {
        actors[i].render(g);
      }
    }
  }
}
