/*
 * Shows one menu, form or prompt on the Display for a DragRaceScreen and hands the outcome back to
 * it. The private state field picks the screen: setInputState selects 2, a name and tag form,
 * while 5 and 6 are text forms and other states show a list of options or, without options, a text
 * form. createCommands must run before show, because show adds whatever command objects exist.
 * commandAction sets result and calls close, which returns the display to the owner and passes it
 * a next-state code.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class MenuScreen2 implements CommandListener,ItemStateListener
{
  private Display display;
  private List list;
  private Form form;
  private String[]    options;
  private Command backCommand,altCommand,okCommand;
  /**
   * Before show it is the list title or form text. After a command it holds the chosen option or a
   * fixed word such as "back", "yes" or "no".
   */
  public  String result;
  /**
   * Codes passed to owner.setNextState when close is called for confirm (defaultResult) or cancel
   * (cancelResult).
   */
  private byte defaultResult,cancelResult;
  public  int selectedIndex;
  /**
   * True only during the close call made by the Refresh command, so resultCode can take effect.
   */
  private boolean refreshing;
  /**
   * -1 means no override. close reads it only while refreshing.
   */
  public  byte resultCode;
  private int state;
  private DragRaceScreen owner;

  public MenuScreen2(Display disp,DragRaceScreen own,byte dR, byte cR)
  {
    display=disp; owner=own;
    // options starts null, so a show in a list state gives a text form until options is set.
    options=null; state=0; result=""; defaultResult=dR; cancelResult=cR;
    resultCode=-1; 
  }

  public void setInputState()
  {
	  state=2;
  }
  
  /**
   * State 2 builds OK and Back, state 6 Back. The other listed states leave the commands as they are.
   */
  public void createCommands()
  {
    //Создает комманды для меню
    switch(state)
    {	
      // State 2 gets OK and Back, matching the two commands show adds to the input form.
      case 2: { okCommand=new Command(owner.readString(495675), Command.OK, 1);
                backCommand=new Command(owner.readString(487483), Command.BACK, 1); break; }
      case 3:
      case 4:
      case 7:
      case 8: break;

      case 6: { backCommand=new Command(owner.readString(487483), Command.BACK, 1); }
    }
  }


  //Показать меню
  public void show()
  {    
    
    if(state==2)
    { form=new Form(owner.readString(94267));
      // Fields are prefilled from the owner's playerName and playerTag and hold at most 10
      // characters. Their labels are what itemStateChanged matches on.
      form.append(new TextField(owner.readString(536635), owner.playerName,10,TextField.ANY));
      form.append(new TextField(owner.readString(749627), owner.playerTag,10,TextField.ANY));
      form.setItemStateListener(this);
      form.addCommand(okCommand); form.addCommand(backCommand);
      form.setCommandListener(this); display.setCurrent(form);
    }
    else if(state==6)
    { form=new Form("");
      form.append(result);
      form.addCommand(backCommand); form.setCommandListener(this);
      display.setCurrent(form); 
    }
    else if(state==5)
      { form=new Form("");
        form.append(result);
        form.addCommand(okCommand); 
        form.addCommand(backCommand); form.addCommand(altCommand);
        form.setCommandListener(this);
            display.setCurrent(form); }
    else    {
            if(options!=null)
            { list=new List(result,List.IMPLICIT);
              for(int i=0; i<options.length; i++)  { list.append(options[i],null); }
              list.addCommand(okCommand);
              if (state==3){  list.addCommand(altCommand); }
              list.addCommand(backCommand);
              list.setCommandListener(this);
              display.setCurrent(list);
              }
            else
            {   form=new Form("");
                form.append(result);
                form.addCommand(backCommand);
                form.addCommand(altCommand);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
    } 
  }

  //Закрыть меню
  //full == false - ок
  //full == true  - отмена
  public void close(boolean full)
  {  
    if(form !=null)
    { form=null;
      
    }
    if(list !=null)
    { list=null;
      
    }

    // Возвращение во владельца

    display.setCurrent(owner);

    // Confirm goes to defaultResult and cancel to cancelResult, unless a refresh is running and
    // resultCode is set. Example: after Refresh with resultCode 4, the owner gets 4.
    if((!refreshing)||(resultCode==-1))
    {
      if(!full) { owner.setNextState(defaultResult); }
      else      { owner.setNextState(cancelResult);  }
    }
    else
    { owner.setNextState(resultCode); }
  }

  
  public void itemStateChanged(Item item)
  {
    // Fields are told apart by label, compared with the same owner strings used to build them.
    if(item.getLabel().equals(owner.readString(536635)))
    {
      owner.playerName=((TextField)item).getString();
    }
    else if(item.getLabel().equals(owner.readString(749627)))
    {
      owner.playerTag=((TextField)item).getString();
    }
  }


  //------------------------------------------------------
  public void commandAction(Command command, Displayable disp)
  {
    //Обработчик событий визуального интерфейса
    if(command==okCommand)
    {
      if(state==5)      { result="yes";   close(false); }
      else if(state==2)
      {
        // Re-reads the name field before checking it, so the check uses the field's current text
        // even if no item change was reported.
        itemStateChanged(form.get(0));
        // An empty name shows an alert that returns to the form, and the menu stays open.
        if("".equals(owner.playerName))
         { Alert alert=new Alert("",owner.readString(757819), null, AlertType.INFO);
           alert.setTimeout(Alert.FOREVER);
           display.setCurrent(alert, form); return;
         }
        close(false);
      }
      else  { selectedIndex=list.getSelectedIndex();
              result=options[list.getSelectedIndex()]; close(false); }
    }
    else if(command==backCommand)
    { //BACK
      // In these states Back closes as cancel. States 4 and 8 clear result, and the rest set
      // "back".
      if(state==5) { result="back"; close(true); }
      else if(state==7) { result="back";  close(true); }
      else if(state==2) { result="back";  close(true); }
      else if(state==6){ result="back"; close(true); }
      else if(state==3) { result="back"; close(true); }

      else if(state==4) {result=""; close(true); }
      else if(state==8) {result=""; close(true); }
    }
    else if(command==altCommand)
    {
      // State 5 answers "no" as a cancel. State 3 refreshes by closing as a confirm with
      // refreshing set for that one call.
      if(state==5) { result="no"; close(true); }
      else if(state==3){ result="@*!Refresh"; refreshing=true; close(false); refreshing=false; }
    }
  }

}
