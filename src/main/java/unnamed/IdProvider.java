package unnamed;

import java.util.UUID;

/** Hands out segment ids. */
public final class IdProvider
{
  /** A new unique segment id. */
  public String next()
  {
    return UUID.randomUUID().toString();
  }
}
