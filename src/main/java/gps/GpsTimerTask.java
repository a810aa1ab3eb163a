/*
 * Runs one of seven background jobs against a shared GpsApi, chosen by an integer action code. The
 * jobs are: a request with a fallback, a challenge timeout, sending parameters, a repeating poll,
 * sending a pending message and reading the reply, a delayed retry, and a repeating heartbeat.
 * Replies whose cmd is "gamemsg" go to GpsApi.handleGameMessage. Other replies become api.response
 * only when their msgid matches the current challenge id. The poll and heartbeat jobs keep running
 * by scheduling a new task of the same action each time.
 */
package gps;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;

class GpsTimerTask extends TimerTask {
    private final GpsApi api;
    /**
     * Selects the job run performs, 1 through 7; any other value makes run do nothing.
     */
    int action;
    String address;
    String channel;
    Object payload;
    /**
     * Read only by action 2, as the id to revoke and report as timed out.
     */
    long challengeId;
    String token;
    /**
     * Read only by action 3, which hands it to the connection's sendParams.
     */
    private Hashtable params;

    public GpsTimerTask(GpsApi api, int action, String address, String channel, Object payload, long challengeId, String token, Hashtable params) {
        this.api = api;
        this.action = action;
        this.address = address;
        this.channel = channel;
        this.payload = payload;
        this.challengeId = challengeId;
        this.token = token;
        this.params = params;
    }

    public void run() {
        if (action==1) {
            // request the address and hand the result to the api
            try {
                String httpResultStr=GpsApi.httpRequest(api,channel,address);
                GpsApi.putMessage(api,httpResultStr);
            }catch(Throwable e){
                // Catching Throwable means even errors return address, channel and payload to
                // api.putAddr before the failure goes to putError.
                api.putAddr(address,channel,payload);
                GpsApi.putError(api,e);
            }
        }else if(action==2){
            // challenge timed out
            try{
                api.revokeChallengeMultiPlayer(challengeId);
                GpsApi.getChallengeListener(api).onTimeout(challengeId,0);
                // The timeout task is cleared while holding the api's lock object, so this cannot
                // interleave with any other block synchronized on that object.
                synchronized(GpsApi.getLock(api)){
                    GpsApi.setTimeoutTask(api, null);    
                }
            }catch(Exception e){
            }
        }else if(action==3){
            try{
                GpsApi.getConnection(api).sendParams(params);
            }catch(Exception e){}
        }else if(action==4){
            // poll for incoming messages and reschedule
            try{
                // Reading happens only while polling is on and a primary input exists, but either
                // way control reaches the reschedule below, so the 300 ms poll keeps running.
                if(true==GpsApi.isPolling(api) && GpsApi.getPrimaryInput(api)!=null){
                    String cmd=null;
                    Hashtable tmp=new Hashtable();
                    tmp=GpsApi.read(GpsApi.getPrimaryInput(api));
                    String msgid=(String)tmp.get("msgid");
                    cmd=(String)tmp.get("cmd");
                    // An "ignore" message is stored as api.response and triggers onIgnore only if
                    // a handler exists. Both paths return before the reschedule, so this poll
                    // chain ends here.
                    if(tmp.get("msg") != null && ((String)tmp.get("msg")).equals("ignore")){
                        api.response=tmp;
                        if(GpsApi.hasIgnoreHandler(api)==false){
                            return;
                        }
                        api.onIgnore();
                        return;
                    }
                    if(tmp.get("msg") != null && ((String)tmp.get("msg")).equals("heartbeat")){
                    }
                    if(cmd.equals("gamemsg")){
                        GpsApi.handleGameMessage(api, tmp); 
                    }else{
                        // The id is compared as a decimal string; for example, challenge id 42
                        // matches msgid "42", and other replies are dropped.
                        if(null != msgid && msgid.equals(Long.toString(GpsApi.getChallengeId(api)))){
                            api.response=tmp;
                        }    
                    }    
                }
                // A new task is built because a TimerTask instance cannot be scheduled again after
                // it has run.
                GpsApi.getPullTimer(api).schedule(new GpsTimerTask(api,4,null,null,null,0L,null,null),300);
                return;
            }catch(IOException ei){
                String ema=ei.getMessage();
                // Only the exact message "NO LISTENING ADDRESS" is silent; other IOExceptions call
                // onConnectionError. Neither path reschedules polling.
                if(ema != null && ema.compareTo("NO LISTENING ADDRESS")==0){
                    return;
                }else{
                    api.onConnectionError();
                    return;
                }
            }catch(Exception ee){
                // Any other failure clears the listen address and the pending message and also
                // ends the poll chain.
                GpsApi.setListenAddress(api, null);
                GpsApi.setPendingMessage(api, null);
                return;
            }
        }else if(action==5){
            // send the pending message and read the reply
            try{
                // A requested address becomes the listen address before anything is sent.
                if(null != GpsApi.getRequestedAddress(api) ){
                    GpsApi.setListenAddress(api, GpsApi.getRequestedAddress(api));
                    GpsApi.setRequestedAddress(api, null);
                }
                if(null != GpsApi.getPendingMessage(api)){
                    // backgroundMode selects the primary stream pair; otherwise the secondary pair
                    // is used, and the reply is read from the same pair.
                    if(api.backgroundMode==true){
                        GpsApi.write(GpsApi.getPrimaryOutput(api),GpsApi.getPendingMessage(api));
                    }else{
                        GpsApi.write(GpsApi.getSecondaryOutput(api),GpsApi.getPendingMessage(api));
                    }
                    // The message is cleared before the reply is read, so a failed read does not
                    // leave it pending.
                    GpsApi.setPendingMessage(api, null);
                    api.newPending=false;
                    String cmd=null;
                    Hashtable tmp=new Hashtable();
                    if(api.backgroundMode==true){
                        tmp=GpsApi.read(GpsApi.getPrimaryInput(api));
                    }else{
                        tmp=GpsApi.read(GpsApi.getSecondaryInput(api));
                    }
                    String msgid=(String)tmp.get("msgid");
                    cmd=(String)tmp.get("cmd");
                    if(cmd.equals("gamemsg")){
                        GpsApi.handleGameMessage(api, tmp);
                    }else if(null != msgid && msgid.equals(Long.toString(GpsApi.getChallengeId(api)))){
                        api.response=tmp;
                    }else{
                        //ignore not current challangeid msg
                    }
                    
                }
            }catch(IOException ei){
               String ema=ei.getMessage();
               // Unlike polling, this matches the marker anywhere in the message.
               if(ema != null && ema.indexOf("NO LISTENING ADDRESS")>=0){
               }else{
                   api.onConnectionError();
               }
            }catch(Exception ee){
                GpsApi.setListenAddress(api, null);
                GpsApi.setPendingMessage(api, null);
            }
        }else if(action==6){
            // retry after a delay
            try{
                // The sleep runs on the timer's thread, so other tasks on that Timer wait for
                // retryDelay as well.
                Thread.sleep(api.retryDelay);
            }catch(Exception e){}
            if(null != GpsApi.getRetryTask(api)){
                GpsApi.getPullTimer(api).schedule(GpsApi.getRetryTask(api),100);
            }
        }else if(action==7){
            // send a heartbeat every three minutes
            try{
                Hashtable hb=GpsApi.buildMessage(api, GpsApi.getUserId(api), "heartbeat", null);
                api.sendMessage(hb);
                GpsTimerTask next=new GpsTimerTask(api,7,null,null,null,0L,null,null);
                // 1000*60*3 = 180000 ms; if building or sending throws, no next heartbeat is
                // scheduled.
                GpsApi.getHeartbeatTimer(api).schedule(next,1000*60*3);
            }catch(Exception e){}
        }
    }
}
