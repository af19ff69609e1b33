package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class WebDAVValidator implements ChannelValidator
{
	 /**
	  * Only ASCII letters and digits are accepted in directory names.
	  */
	 static final String allowedCharacter="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Utility to check if the name of a directory is valid
     */
    public void checkPathName(Channel config, String name, ValidationResult result)  {
      // A null name is reported here and the character scan below is skipped.
      ValidationHelper.checkNullString(config, name, "Name of directory is empty", result);
      String resultChars="";

      if (name != null)
      {
        // The literal <ROOT> name is exempt from the character check.
        if (!name.equals(WebDAVConfig.ROOT_DIR))
        {
          for (int i=0;i < name.length();i++)
          {
            if (allowedCharacter.indexOf(name.charAt(i))<0)
            {
              // Each invalid character is listed once, comma-separated: "a-b_c-d" reports "-,_".
              if (resultChars.indexOf(name.charAt(i))<0)
              {
                if (resultChars.length()>0) resultChars += ",";
                resultChars += name.charAt(i);
              }
            }
          }
          if (resultChars.length()>0)
          {
            result.addResult(ValidationType.ERROR,config.getReference(),null,config.getName(), "Directory name contains invalid character(s): "+resultChars);
          }
        }
      }
    }

    /**
     * Validate the channel and add a protocol entry if errors are detected<br>
     * The validator should inspect only the configuration itself, not the context in which it is used
     *
     * @param scenario the scenario in whose context we run
     * @param config  the configuration to validate
     * @param result the protocol to add errors
     */
    public void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result)
    {
      WebDAVConfig webDavConfig = (WebDAVConfig)config;
      
      ValidationHelper.checkNullString(config, webDavConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
      ValidationHelper.checkNullString(config, webDavConfig.getWebdavCollection(), "Name of WebDav-Collection is empty", result);
      
      ValidationHelper.checkNullString(config, webDavConfig.getHtmlFooter(), "HTML-Footer is empty", result);
      ValidationHelper.checkNullString(config, webDavConfig.getHtmlHeader(), "HTML-Header is empty", result);
      ValidationHelper.checkNullString(config, webDavConfig.getMemberLine(), "HTML-Entry is empty", result);
      ValidationHelper.checkNullString(config, webDavConfig.getDirectoryLine(), "HTML-Directory Entry is empty", result);
      
      // Any authentication method other than 0 requires at least one role.
      if ( webDavConfig.getAuthMethod()!=0 ) {
        ValidationHelper.checkBooleanVal(config, ((webDavConfig.getRoles().size()>0)), "No role for user login specified. Please select at least on role for the http security", result);  
      }      
      
      /*
       * Loop over all folders and check for correct filenamen; a channel never edited has none
       */
      if (webDavConfig.getDirectories() != null)
      {
        for(Directory dir: webDavConfig.getDirectories())
        {
          // Every directory needs a valid name and a non-empty role.
          checkPathName(config,dir.getName(),result);
          ValidationHelper.checkNullString(config, dir.getRole(), "Role of directory is empty", result);
        }
      }
    }

  public boolean needNullReferenceValidation(Channel element) {
    return true;
  }
	    
}
