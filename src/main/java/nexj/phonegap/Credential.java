package nexj.phonegap;

/**
 * Store credential
 * 
 */

public class Credential
{
   public final String login;
   public final String password;

   /**
    * @param login the login to set
    * @param password the password to set
    */
   public Credential(String login, String password)
   {
      this.login = login;
      this.password = password;
   }
}
