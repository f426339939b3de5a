/*
 * Pairs a raw user-agent with its normalized form, which is UAString.tokenize joined by single
 * spaces. Equality and hashing use only the normalized form, so user agents that differ only in
 * dropped tokens are the same cache key. It is Serializable so that maps keyed by it can be
 * written to and read from disk.
 */
package pt.sapo.wa.ua;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class TokenizedUAString implements Serializable
{
   private static final long serialVersionUID = 3452063800672715667L;

   private final String tokenized_ua;

   private final String ua;

   public TokenizedUAString(String ua)
   {
      this.ua = ua;
      // Tokenizing lowercases the string first, so a null user-agent throws NullPointerException
      // here.
      this.tokenized_ua = StringUtils.join(UAString.tokenize(ua), ' ');
   }

   public String getUa()
   {
      return ua;
   }

   public String getTokenizedUa()
   {
      return tokenized_ua;
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Only tokenized_ua is hashed, matching equals; the raw ua takes no part in identity.
      result = prime * result + ((tokenized_ua == null) ? 0 : tokenized_ua.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      TokenizedUAString other = (TokenizedUAString) obj;
      if (tokenized_ua == null)
      {
         if (other.tokenized_ua != null)
            return false;
      }
      else if (!tokenized_ua.equals(other.tokenized_ua))
         return false;
      return true;
   }
}
