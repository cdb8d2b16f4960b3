/*
 * Runs a four-seat trick-taking card game with a 40-card deck in one Android activity: seats 1–3
 * are computer players driven by a repeating TimerHelper, and seat 4 is the user, whose taps reach
 * Box_OnClick. Each card is an int 1–40 whose suit is (v-1)/10 and whose rank score comes from
 * PunteggioCarta. The 44-entry imgCarte array holds every hand and table slot, and each view's tag
 * string and visibility are the live game state. After each move SalvaDati copies that view state
 * into the persisted DatiApplicazione, and ImpostaGUI rebuilds the views from it on start. A hand
 * runs MescolaCarte and DistribuisciCarte, plays tricks, collects them in PrelevaCarte and scores
 * in ContaPunteggio; OnYes then deals again until a running total reaches 51.
 */
package zenratra.com.gitressette.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zenratra.com.gitressette.R;
import zenratra.com.gitressette.contract.IDialogConfirm;
import zenratra.com.gitressette.contract.IHttpRequestHelper;
import zenratra.com.gitressette.contract.ITimeHelper;
import zenratra.com.gitressette.type.DatiApplicazione;
import zenratra.com.gitressette.util.DateUtil;
import zenratra.com.gitressette.util.DialogForm;
import zenratra.com.gitressette.util.Enviroment;
import zenratra.com.gitressette.util.FileHelper;
import zenratra.com.gitressette.util.FileSystemHelper;
import zenratra.com.gitressette.util.HttpRequestHelper;
import zenratra.com.gitressette.util.TimerHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as its own listener for dialog confirmations (OnYes), HTTP results (webPageResult) and
 * timer ticks (onInterval), and as the Comparator that onInterval passes to Collections.sort to
 * order a computer's cards.
 */
public class Main extends Activity implements IDialogConfirm, IHttpRequestHelper, ITimeHelper, Comparator<Integer> {

	/**
	 * Dialog keys that OnYes compares with equals to tell which dialog was confirmed; confirming
	 * the info or ad dialog does nothing.
	 */
	private final static String KEY_INFO="info";
	private final static String KEY_CANCEL="cancel";
	private final static String KEY_END_STEP="endstep";
	private final static String ADV="Adv";
	private final static String CONDIZIONI="Condizioni";	
	/**
	 * Name of the text file in the app's files directory that keeps the install ID between
	 * launches.
	 */
	private final static String APPINIT_TXT = "appinit.txt";
	
	//SERVIZI
	private final static String QRY_ID = "id";
	/**
	 * Request keys passed to HttpRequestHelper and handed back to webPageResult; only KEY_ADV
	 * requests are started in this class.
	 */
	private final static int KEY_SERVICE = 0;
	private final static int KEY_ADV = 1;
	/**
	 * Queried on every onStart with the install ID appended as the id query parameter; a non-blank
	 * reply is shown as a dialog.
	 */
	private final static String URL_SERVICE_ADV="http://www.advservice.example/GetADV.asp";
	
	/**
	 * Timer key checked in onInterval, and its initial period in ms; StartTimer replaces the timer
	 * with one of the requested seconds before each computer step.
	 */
	private final static int KEY_TIMER = 2;
	private final static int TIMER = 1000;
	
	/**
	 * Values of dati.stato: no hand dealt, hand in progress, or hand scored and waiting for the
	 * end-of-hand dialog to be confirmed.
	 */
	private final static int STATO_INIT = 0;
	private final static int STATO_GAME = 1;
	private final static int STATO_END_STEP = 2;
	
	/**
	 * Install ID read from or written to APPINIT_TXT by CreaLeggiInstallID and sent with the ad
	 * request.
	 */
	String InstallaID="";
	/**
	 * Persisted game state shared by every method; LeggiDati loads it in onCreate and SalvaDati
	 * writes it after each move.
	 */
	DatiApplicazione dati= null;
	
	Button 	cmdNew = null, cmdInfo=null;
	
	TextView 	lblScoreGiocatoreValue = null, lblScorePC1Value = null, lblScorePC2Value = null, lblScorePC3Value = null;
	/**
	 * Indices 0–9, 10–19 and 20–29 are the hands of seats 1, 2 and 3, 30–39 the user's hand, and
	 * 40–43 the table slots of seats 1–4; a slot's tag is its card value as a String, or empty.
	 */
	ImageView[] imgCarte = new ImageView[44];
	
	TextView 	lblMessaggio = null;
	/**
	 * Replaced rather than restarted by StartTimer; onStop cancels it.
	 */
	TimerHelper timer = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The install ID is read first because onStart's CaricaAdv sends it; LeggiDati must fill
        // dati before onStart and ImpostaGUI read it.
        CreaLeggiInstallID();
        LeggiDati();
        //Controlli
        cmdNew = findViewById(R.id.cmdGO);
        cmdInfo = findViewById(R.id.cmdInfo);
        
        lblScoreGiocatoreValue= findViewById(R.id.lblPunteggioPlayer);
        lblScorePC1Value= findViewById(R.id.lblPunteggioAndroid1);
        lblScorePC2Value= findViewById(R.id.lblPunteggioAndroid2);
        lblScorePC3Value= findViewById(R.id.lblPunteggioAndroid3);
        
        lblMessaggio= findViewById(R.id.lblMessaggio);
        
        // The computer hands are views created in code, not taken from the layout, yet they carry
        // tags and visibility for the game logic just like the layout slots.
        for (int x=0;x<30;x++)
        {
        	imgCarte[x] = new ImageView(this);
        	imgCarte[x].setImageResource(GetImageDaIndice(0));
        }
        // Fixed layout slots: InserisciCartaSulTavolo finds a seat's table slot as seat + 39, so
        // seat 4 lands in 43.
        imgCarte[30] = findViewById(R.id.imgCarta1);
        imgCarte[31] = findViewById(R.id.imgCarta2);
        imgCarte[32] = findViewById(R.id.imgCarta3);
        imgCarte[33] = findViewById(R.id.imgCarta4);
        imgCarte[34] = findViewById(R.id.imgCarta5);
        imgCarte[35] = findViewById(R.id.imgCarta6);
        imgCarte[36] = findViewById(R.id.imgCarta7);
        imgCarte[37] = findViewById(R.id.imgCarta8);
        imgCarte[38] = findViewById(R.id.imgCarta9);
        imgCarte[39] = findViewById(R.id.imgCarta10);
        imgCarte[40] = findViewById(R.id.imgCartaAndroid1);
        imgCarte[41] = findViewById(R.id.imgCartaAndroid2);
        imgCarte[42] = findViewById(R.id.imgCartaAndroid3);
        imgCarte[43] = findViewById(R.id.imgCartaPlayer);
        
        //Timer
 		timer = new TimerHelper(this,KEY_TIMER,TIMER);
    }   
    
    @Override
    protected void onStart() {
    	super.onStart();
    	//ADV
    	CaricaAdv();
    	// After the board is rebuilt from dati, play resumes where it stopped: a pending computer
    	// move or trick collection restarts the 2-second timer, and a scored hand shows its
    	// end-of-hand dialog again.
    	ImpostaGUI();
    	//Timer
    	if (dati.stato==STATO_GAME && dati.GameInCorso && (dati.ToccaAlGiocatore!=4 || dati.preleva))
    		StartTimer(2);
    	else if (dati.stato==STATO_END_STEP)
    		DialogForm.ShowEndStep(this,KEY_END_STEP,dati,this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Stops computer moves while the activity is not visible; onStart restarts them from the
    	// saved state.
    	timer.cancel();
    }
    
    private void StartTimer(int sec)
    {
        // Cancelling first keeps a single timer driving onInterval, so a computer seat never gets
        // two steps from overlapping timers.
        timer.cancel();
        timer = new TimerHelper(this,KEY_TIMER,sec * 1000);
		timer.start();
    }
    
    
	/**
	 * Makes the views match dati: labels and button text by state, and in STATO_GAME each slot's
	 * image, visibility and tag from dati.Carta and dati.CarteVisibili. STATO_END_STEP updates
	 * only the score labels.
	 */
	private void ImpostaGUI()
    {
    	VisualizzaPunteggio();
    	switch (dati.stato)
    	{
	    	case STATO_INIT:
	    		cmdNew.setText(getResources().getString(R.string.START));
	    		lblMessaggio.setText(dati.Messaggio);
	    		//Carte coperte
	    		for (int x=0;x<40;x++)
	    		{
	    			// Before a deal every hand slot shows the face-down image from
	    			// GetImageDaIndice(0).
	    			imgCarte[x].setVisibility(View.VISIBLE);
	    			imgCarte[x].setImageResource(GetImageDaIndice(0));
	    		}
	    		break;
	    	case STATO_GAME:
	    		cmdNew.setText(getResources().getString(R.string.ABBANDONA));
	    		lblMessaggio.setText(dati.Messaggio);
	    		// SalvaDati writes one entry per imgCarte slot, so this loop relies on the saved
	    		// array length matching imgCarte's 44 entries.
	    		final int lx= dati.CarteVisibili.length;
	    		for (int x=0;x<lx;x++)
	    		{
	    			String tg=dati.Carta[x];
	    			if (dati.CarteVisibili[x])
	    			{
	    				imgCarte[x].setVisibility(View.VISIBLE);
	    				// Only visible slots are parsed, since hidden slots carry an empty tag;
	    				// hidden slots get image resource 0.
	    				imgCarte[x].setImageResource(GetImageDaIndice(Integer.valueOf(tg)));
	    			}
	    			else
	    			{
	    				imgCarte[x].setVisibility(View.INVISIBLE);
	    				imgCarte[x].setImageResource(0);
	    			}
	    			imgCarte[x].setTag(tg);
	    		}
	    		break;	   
    	}  	
    }
    
    /**
     * Copies each slot's visibility and tag into dati, then writes dati to storage; if anything
     * throws it shows the error and returns false, and play goes on unsaved.
     */
    public boolean SalvaDati()
    {
    	boolean r=true;
    	try
    	{
			int lx=imgCarte.length;
			for (int x=0;x<lx;x++)
			{
				dati.CarteVisibili[x]=imgCarte[x].getVisibility()==View.VISIBLE;
				Object o=imgCarte[x].getTag();
				// A view with no tag is stored as an empty string, the same value ResetCarte and
				// PrelevaCarte set on emptied slots.
				if (o!=null)
					dati.Carta[x]=(String) o;
				else
					dati.Carta[x]="";
			}
			FileHelper.salvaDati(this, dati);
    	}
    	catch(Exception e)
    	{
    		r=false;
    		e.printStackTrace();
    		DialogForm.ShowError(this, e);
    	}
    	return r;
    }
    
    /**
     * Handles both buttons: during a hand the start button asks for confirmation, whose answer
     * arrives in OnYes with KEY_CANCEL; in any other state it begins a new match.
     */
    public void cmdElabora_OnClick(View obj)
    {
    	try
    	{
	    	if (obj.getId()==R.id.cmdGO)
	    	{
				if (dati.stato==STATO_GAME)
					DialogForm.ShowConfirm(this, "Question", "You want to leave?", KEY_CANCEL, this);
				else
				{
					//RESETTO
					dati.ScoreGiocatore=0;
					dati.ScorePC1=0;
					dati.ScorePC2=0;
					dati.ScorePC3=0;
					// Totals go to zero here, so this button always opens a fresh match rather
					// than another hand.
					VisualizzaPunteggio();
					//MESCOLO E DISTRIBUISCO
					MescolaCarte();
					// MescolaCarte must come first: it fills dati.arEstrazione, which
					// DistribuisciCarte deals, and resets carteRimanenti to 40, which enables the
					// first-play rule.
					DistribuisciCarte();
					VisualizzaAChiTocca();
					dati.stato=STATO_GAME;
					dati.GameInCorso=true;
					SalvaDati();
					ImpostaGUI();
					// The timer starts only when a computer seat received value 4 and so leads; if
					// the user leads, play waits for Box_OnClick.
					if (dati.stato==STATO_GAME && dati.GameInCorso && dati.ToccaAlGiocatore!=4)
						StartTimer(2);
				}
	    	}
	    	else if (obj.getId()==R.id.cmdInfo)
				DialogForm.ShowCondizioni(this, KEY_INFO, true, this);
    	}
    	catch (Exception err)
    	{
    		DialogForm.ShowError(this, err);
    	}
    }
    
    /**
     * Copies the array into a new list in index order.
     */
    private ArrayList<String> GetArrayList(String[] d)
    {
    	ArrayList<String> ret=new ArrayList<String>();
    	int lx=d.length;
    	for (int x=0;x<lx;x++)
    	{
    		ret.add(d[x]);
    	}
    	return ret;
    }

    /**
     * Accepts a tap only while a hand runs and seat 4 is to play; other taps are ignored without a
     * message.
     */
    public void Box_OnClick(View obj)
    {
    	if (dati.GameInCorso && dati.ToccaAlGiocatore==4)//Giocatore
    	{
	    	int ind= GetIndiceCarta(obj.getId());
	    	// GetIndiceCarta yields 0 for an unknown id, which this range check rejects along with
	    	// table slots.
	    	if (ind>=30 && ind<40)//CARTA
	    	{
		    	ImageView c=imgCarte[ind];
		    	int v=Integer.valueOf((String)c.getTag());
	    		//Alla prima giocata non si apre a bastoni
		    	if (dati.carteRimanenti==40 && v>30)
		    	{
		    		// carteRimanenti is still 40 only before the first card of the hand, and
		    		// values above 30 are suit 3, so suit 3 cannot open a hand.
		    		dati.Messaggio = "Playing at sticks is not allowed!";
					lblMessaggio.setText(dati.Messaggio);
		    	}
		    	else
		    	{
			    	boolean valida=true;
			    	// A card off the lead suit is accepted only when the user's slots 30–39 hold
			    	// no visible card of that suit; with no lead suit set yet, any card goes.
			    	if (dati.seme!=-1 && (v-1)/10!=dati.seme)
			    		if (!IsPiombo(dati.seme,30))
			    			valida=false;
	
			    	if (valida)
			    	{
			    		InserisciCartaSulTavolo(c);
			    		//Conto le carte sul tavolo
			    		ArrayList<Integer> vc=new ArrayList<Integer>();
			    		ArrayList<Integer> cid=new ArrayList<Integer>();
			    		// Off-suit table cards appear in vc as 0, which PrelevaCarte ranks below
			    		// every card.
			    		int tot=GetCarteTavolo(vc,cid);
			    		if (tot<4)
			    		{
			    			//RUOTO 
			    			dati.ToccaAlGiocatore=1;
			    			// Seat 4 is last in the rotation, so the next to play is seat 1.
			    			dati.Messaggio = "Play Android "+String.valueOf(dati.ToccaAlGiocatore);
			    			lblMessaggio.setText(dati.Messaggio);
			    		}
			    		else
			    		{
			    			//PRELEVO
			    			PrelevaCarte(vc,cid);
			    			// A trick completed by the user is collected at once, while one
			    			// completed by a computer waits a tick through dati.preleva.
			    			// PrelevaCarte has set ToccaAlGiocatore to the winner, who leads next;
			    			// clearing seme lets that lead set the new suit.
			    			dati.seme=-1;
			    			if (!FinePartita())
			    				VisualizzaAChiTocca();
			    			else
			    				ContaPunteggio();
			    		}
			    	}
			    	else
			    	{
			    		dati.Messaggio = "Card is not allowed!";
						lblMessaggio.setText(dati.Messaggio);
			    	}
		    	}
		    	// Saved and redrawn after rejected cards too, so the warning message survives a
		    	// restart.
		    	SalvaDati();
		    	ImpostaGUI();
		    	if (dati.stato==STATO_GAME && dati.GameInCorso && dati.ToccaAlGiocatore!=4)
		    		StartTimer(2);
	    	}
    	}
    }
    
    /*** SERVICES ***/
    private void CaricaAdv()
    {
    	// Recupero pagina da un servizio web
    	HttpRequestHelper weburl = new HttpRequestHelper(this, KEY_ADV);
    	// Asynchronous: the reply arrives in webPageResult with KEY_ADV.
    	weburl.execute(URL_SERVICE_ADV + "?"+QRY_ID+"=" + InstallaID);
    }
    /********/
    
    
    private boolean LeggiDati()
    {
    	// Returns true when dati was loaded, or created and saved; on any exception dati is still
    	// replaced by a new object, so later code has an object to read.
    	boolean z=false;
    	try
    	{
    		Object res= FileHelper.getDati(this);
    		if (res!=null)
    			dati= (DatiApplicazione)res;
    		else
    		{
    			dati=new DatiApplicazione();
    			dati.stato=STATO_INIT;
    			//SALVO INIZIALE
    			FileHelper.salvaDati(this, dati);
    		}
 			z=true;
    	}
    	catch(Exception e)
    	{
    		dati=new DatiApplicazione();
    		DialogForm.ShowError(this, e);
    		e.printStackTrace();
    	}
    	return z;
    }
    
    /**
     * Returns false only when the file exists but cannot be read, or when a new ID cannot be
     * saved; a missing file is the normal first-launch path.
     */
    private boolean CreaLeggiInstallID()
	{
    	boolean z=false;
		//Creo un nuovo file di testo e salvo ID
		String FILEINI= FileSystemHelper.addDirSep(getFilesDir().getAbsolutePath())+APPINIT_TXT;
		final int min = 1;
		try
		{
			InstallaID = FileHelper.leggiBodyFile(FILEINI);
		}
		catch(FileNotFoundException e)
		{
			final int max=100000000;
			// Math.random() lies in [0,1), so scaled by 100000000, shifted by 1 and floored it
			// gives 1 through 100000000.
			int rnd=(int) Math.floor(Math.random()*max+min);
		    try
		    {
		    	// The ID is the DateUtil value, a dash, then the random number; it is saved so
		    	// later launches read the same ID.
		    	InstallaID= Integer.toString(new DateUtil().GetDateISO()) +"-"+ Integer.toString(rnd);//ID
		    	FileHelper.salvaBodyFile(this, FILEINI, InstallaID);
		    }
		    catch(Exception s)
		    { 
		    	DialogForm.ShowError(this, s); 
		    	s.printStackTrace();
		    	return z;
		    }
		}
		catch(Exception e)
		{
			DialogForm.ShowError(this, e);
	    	e.printStackTrace();
			return z;
		}
		z=true;	
		return z;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        if (item.getItemId()==R.id.MnInfo)
        	DialogForm.ShowCondizioni(this, KEY_INFO, true, this);
        return true;
    }

	//Interface
	@Override
	public void OnYes(String key) 
	{
		if (key.equals(KEY_INFO) || key.equals(ADV) )
			return;
		else if (key.equals(KEY_CANCEL ))
		{
			// Abandoning a hand: ResetCarte zeroes the totals and clears every slot, and the state
			// returns to STATO_INIT.
			dati.GameInCorso=false;
			dati.preleva=false;
			//PULISCO GUI
			ResetCarte();
			dati.stato=STATO_INIT;
			SalvaDati();
			ImpostaGUI();		
		}
		else if (key.equals(KEY_END_STEP ))
		{
			//AZZERO CARTE E MESCOLO
			if (dati.ScorePC1>=51 || dati.ScorePC2>=51 || dati.ScorePC3>=51 || dati.ScoreGiocatore>=51)
			{
				// Lower totals win: once any total reaches 51 the user wins only with a total no
				// higher than every computer's, e.g. 40 against 51, 45 and 47 wins, and a tie for
				// lowest also counts as a win.
				if (dati.ScoreGiocatore<=dati.ScorePC1 && dati.ScoreGiocatore<=dati.ScorePC2
						 && dati.ScoreGiocatore<=dati.ScorePC3)
					dati.Messaggio="You won!!";
				else
					dati.Messaggio="You lost..";
				dati.stato=STATO_INIT;
			}
			else
			{
				//MESCOLO E DISTRIBUISCO
				MescolaCarte();
				// Otherwise the next hand is shuffled and dealt while the running totals are kept.
				DistribuisciCarte();
				VisualizzaAChiTocca();
				dati.stato=STATO_GAME;
				dati.GameInCorso=true;
			}
			// Views are rebuilt before saving here; DistribuisciCarte has already written
			// dati.Carta and dati.CarteVisibili for slots 0–39, so both orders give the same
			// result.
			ImpostaGUI();
			SalvaDati();
			if (dati.stato==STATO_GAME && dati.GameInCorso && dati.ToccaAlGiocatore!=4)
				StartTimer(2);
		}
	}
	
	/*** SERVICES ***/
	@Override
	public void webPageResult(final int keyReq, final boolean err, final Exception ex, final String page) {
		// A failed request shows an error only for KEY_SERVICE, so ad failures stay silent.
		if (err)
		{
			switch (keyReq) {
				case KEY_SERVICE:
					DialogForm.ShowError(this, ex);		
					return;
			}
			return;
		}

		//OK
		switch (keyReq) {
		case KEY_ADV:
			// Whitespace-only replies count as no ad.
			if (page.trim().length()>0)
				DialogForm.ShowAdv(this, ADV, page.trim(), this);
			return;
		}
	}
	/********/

	//Timer
	@Override
	public void onInterval(int key) {
		// Each tick does one computer step: either collect a finished trick or let seat
		// ToccaAlGiocatore play one card. Ticks with another key, after the hand, or on the user's
		// turn only cancel the timer, save and redraw.
		if (key==KEY_TIMER && dati.GameInCorso && dati.ToccaAlGiocatore!=4)
		{
			//Conto carte su tavolo
    		ArrayList<Integer> vc=new ArrayList<Integer>();
    		ArrayList<Integer> cid=new ArrayList<Integer>();
    		int tot=GetCarteTavolo(vc,cid);
    		// Set when a computer played the fourth card on the previous tick, so the full trick
    		// stays on screen for one tick before PrelevaCarte clears it.
    		if (dati.preleva)
    		{
    			PrelevaCarte(vc,cid);
    			VisualizzaAChiTocca();
    			dati.seme=-1;
    			// FinePartita runs after VisualizzaAChiTocca, so its end-of-hand message replaces
    			// the turn message when the last trick is taken.
    			if (FinePartita())
    				ContaPunteggio();
    			dati.preleva=false;
    		}
    		else
    		{
    			//PUNTAMENTO SEME
				boolean piombo=false;
    			ArrayList<Integer> ca=new ArrayList<Integer>();
    			ArrayList<Integer> caDEN=new ArrayList<Integer>();
    			ArrayList<Integer> caCOP=new ArrayList<Integer>();
    			ArrayList<Integer> caSPA=new ArrayList<Integer>();
    			ArrayList<Integer> caBAS=new ArrayList<Integer>();
    			// First of the seat's 10 slots: seat 1 gives 0, seat 2 gives 10, seat 3 gives 20.
    			int ind=(dati.ToccaAlGiocatore-1)*10;  			
    			if (dati.seme!=-1)
    				piombo=IsPiombo(dati.seme,ind);
    			// piombo is true when the seat has no card of the lead suit; then every card is
    			// playable, otherwise only cards of that suit.
    			GetCarteDisponibili(ca,ind, piombo );
    			// compare orders by rank score from highest to lowest, so after sorting GetFirst
    			// is the strongest card and GetLast the weakest; each suit group below keeps this
    			// order.
    			if (ca.size()>1)
    			{
    				//DECRESCENTE
    				Collections.sort(ca,this);
    			}
    			DividiCartePerSeme(ca,caDEN,caCOP,caSPA,caBAS);
    			//TOLGO SEMI ESAURITI
    			if (dati.seme==-1)
        		{
        			// When leading, a suit is dropped if this seat's cards plus those already
        			// collected make all 10, meaning no other seat holds it, e.g. 3 in hand with
        			// DenaroUscite at 7.
        			int nDEN,nCOP,nSPA,nBAS;
        			nDEN=caDEN.size();
        			nCOP=caCOP.size();
        			nSPA=caSPA.size();
        			nBAS=caBAS.size();
        			if (nDEN+dati.DenaroUscite==10)
        				caDEN.clear();
    	        	if (nCOP+dati.CoppeUscite==10)
    	        		caCOP.clear();
    	        	if (nSPA+dati.SpadaUscite==10)
    	        		caSPA.clear();
    				if (nBAS+dati.BastoniUscite==10)
    					caBAS.clear();   				
        		}
    			//CONTEGGIO SEMI PRESENTI
    			int totSemi=0;
    			// Counts the suits still usable for a lead; only a count of 1 changes the choice
    			// below.
    			if (caDEN.size()>0)
    				totSemi++;
    			if (caCOP.size()>0)
    				totSemi++;
    			if (caSPA.size()>0)
    				totSemi++;
    			if (caBAS.size()>0)
    				totSemi++;
    			
    			// Stays -1 when no rule picks a card; GetFirst and GetLast return 0 on an empty
    			// list, and the carta>0 check below then skips the move.
    			int carta=-1;
    			if (dati.seme!=-1)
    			{
    				/****** STESSO SEME TAVOLO ***/
    				if (piombo==false)
		    		{
		    			//VEDE SE LA PRESA è GIA TRA LE COSE MIE
		    			int max=0,p=0;
		    			// Finds the highest rank score among lead-suit table cards; off-suit
		    			// entries are 0 and skipped.
		    			final int lxc = vc.size();
		    	    	for (int x=0;x<lxc;x++)
		    	    	{
		    	    		if (GetItem(vc, x)!=0)
		    	    		{
			    	    		p=PunteggioCarta(GetItem(vc, x));
			    	    		if (p>max)
			    	    			max=p;
		    	    		}
		    	    	}
		    	    	//Se (max) vede se è nelle mie qualcosa < 
		    	    	final int lx=ca.size();
		    	    	// If a 2 or 3 (score 12 or 13) is winning, the seat plays the first ace
		    	    	// among its lead-suit cards, which scores 11 and so cannot take the trick.
		    	    	if (max==12 || max==13)
		    	    	{
		    	    		//CERCA ASSI
		    	    		for (int x=0;x<lx;x++)
		    		    	{
		    	    			if (GetItem(ca, x)%10==1)
		    	    			{
		    	    				carta=GetItem(ca, x);
		    	    				break;
		    	    			}
		    		    	}
		    	    	}
		    	    	// Else the first card below max in the descending list, which is the
		    	    	// highest card that still loses; e.g. max 9 with scores 13, 10, 8, 5 in
		    	    	// hand picks the 8.
		    	    	if (carta==-1)
		    	    	{
		    	    		//CERCA < max
		    	    		for (int x=0;x<lx;x++)
		    		    	{
		    	    			if (PunteggioCarta(GetItem(ca, x))<max)
		    	    			{
		    	    				carta=GetItem(ca, x);
		    	    				break;
		    	    			}
		    		    	}
		    	    	}
		    	    	//Se non trova calibro
		    	    	if (carta==-1)
		    	    	{
		    	    		// Every card would win. With fewer than 3 cards on the table others
		    	    		// still play after this seat, so the weakest card is used; playing
		    	    		// last, the strongest takes the trick. An ace (score 11) is passed
		    	    		// over for the next card when another card exists.
		    	    		if (tot<3)//PRIMA CARTA A NON PUNTI
		    	    		{
		    	    			if (PunteggioCarta(GetLast(ca))!=11)
		    	    				carta=GetLast(ca);
		    	    			else
			    	    		{
			    	    			if (ca.size()>1)
			    	    				carta=GetItem(ca, ca.size()-2);
			    	    			else
			    	    				carta=GetLast(ca);
			    	    		}
		    	    		}
		    	    		else
		    	    		{
		    	    			if (PunteggioCarta(GetFirst(ca))!=11)
			    	    			carta=GetFirst(ca);
			    	    		else
			    	    		{
			    	    			if (ca.size()>1)
			    	    				carta=GetItem(ca, 1);
			    	    			else
			    	    				carta=GetFirst(ca);
			    	    		}
		    	    		}
		    	    	}  	    		
		    		}
	    			else
	    			{
	    				/*** PRELIEVO DA PIOMBO RIENTRO AL PRIMO SEME ***/
	    				int cx=0;
	    				// No lead-suit card: up to four passes pick the smallest non-empty suit
	    				// group, ties going in order DEN, COP, SPA, BAS. If its strongest card
	    				// scores above 10 it is played, preferring an ace of that suit; otherwise
	    				// the group is emptied so the next pass tries another.
	    				do
	    				{
	    					cx++;
	    					if (caDEN.size()>0 && 
		    	    			(caDEN.size()<=caCOP.size() || caCOP.size()==0) &&
		    	    			(caDEN.size()<=caSPA.size() || caSPA.size()==0) &&
		    	    			(caDEN.size()<=caBAS.size() || caBAS.size()==0) )
		    	    		{
			    				//MI PRENDO LE PUNTATE INSIEME PRIME DEN, COP, SPA, BAS
	    						if (PunteggioCarta(GetFirst(caDEN))>10)
	    						{
	    							carta=GetFirst(caDEN);
	    			    			//ASSO PIU SCARSO
	    			    	    	final int lxc = caDEN.size();
	    			    	    	for (int x=0;x<lxc;x++)
	    			    	    	{
	    			    	    		if (GetItem(caDEN, x)%10==1)
	    			    	    		{
	    			    	    			carta=GetItem(caDEN, x);
	    			    	    			break;
	    			    	    		}
	    			    	    	}
	    						}
	    						else
	    							caDEN.clear();
		    	    		}
	    					else if (caCOP.size()>0 && 
	    	    					(caCOP.size()<=caDEN.size() || caDEN.size()==0) &&
	    	    					(caCOP.size()<=caSPA.size() || caSPA.size()==0) &&
	    	    					(caCOP.size()<=caBAS.size() || caBAS.size()==0) )
	    	    			{
	    						if (PunteggioCarta(GetFirst(caCOP))>10)
	    						{
	    			    			carta=GetFirst(caCOP);
	    			    			//ASSO PIU SCARSO
	    			    	    	final int lxc = caCOP.size();
	    			    	    	for (int x=0;x<lxc;x++)
	    			    	    	{
	    			    	    		if (GetItem(caCOP, x)%10==1)
	    			    	    		{
	    			    	    			carta=GetItem(caCOP, x);
	    			    	    			break;
	    			    	    		}
	    			    	    	}
	    						}
	    						else
	    							caCOP.clear();
	    	    			}
	    					else if (caSPA.size()>0 && 
	    	    					(caSPA.size()<=caDEN.size() || caDEN.size()==0) &&
	    	    					(caSPA.size()<=caCOP.size() || caCOP.size()==0) &&
	    	    					(caSPA.size()<=caBAS.size() || caBAS.size()==0) )
	    	    			{
	    						if (PunteggioCarta(GetFirst(caSPA))>10)
	    						{
	    							
	    			    			carta=GetFirst(caSPA);
	    			    			//ASSO PIU SCARSO
	    			    	    	final int lxc = caSPA.size();
	    			    	    	for (int x=0;x<lxc;x++)
	    			    	    	{
	    			    	    		if (caSPA.get(x)%10==1)
	    			    	    		{
	    			    	    			carta=caSPA.get(x);
	    			    	    			break;
	    			    	    		}
	    			    	    	}
	    						}
	    						else
	    							caSPA.clear();
	    	    			}	    					
	    					else if (caBAS.size()>0 && 
	    	    					(caBAS.size()<=caDEN.size() || caDEN.size()==0) &&
	    	    					(caBAS.size()<=caCOP.size() || caCOP.size()==0) &&
	    	    					(caBAS.size()<=caSPA.size() || caSPA.size()==0) )
	    	    			{
	    						if (PunteggioCarta(GetFirst(caBAS))>10)
	    						{
	    			    			carta=GetFirst(caBAS);
	    			    			//ASSO PIU SCARSO
	    			    	    	final int lxc = caBAS.size();
	    			    	    	for (int x=0;x<lxc;x++)
	    			    	    	{
	    			    	    		if (GetItem(caBAS, x)%10==1)
	    			    	    		{
	    			    	    			carta=GetItem(caBAS, x);
	    			    	    			break;
	    			    	    		}
	    			    	    	}
	    						}
	    						else
	    							caBAS.clear();
	    	    			}	    					
	    				}while(cx<4 && carta==-1);
		    			
		    			// With no such suit the strongest playable card is thrown.
		    			if (carta==-1)
		    				carta = GetFirst(ca);
	    			}
    			}
    			else
    			{
    				/** PRIMA PUNTATA **/
    				if (totSemi==1)
			    	{
    					//Prima puntata
				    	carta = GetLast(ca);
			    	}
    				else
    				{
			    		// Copies keep the groups intact, because the loop below empties groups as
			    		// it rejects them.
			    		ArrayList<Integer> caDENold=new ArrayList<Integer>(caDEN);
			    		ArrayList<Integer> caCOPold=new ArrayList<Integer>(caCOP);
			    		ArrayList<Integer> caSPAold=new ArrayList<Integer>(caSPA);
			    		ArrayList<Integer> caBASold=new ArrayList<Integer>(caBAS);
			    		/******** CERCO CARTA X PUNTEGGIO IN TUTTI I SEMI ALMENO UNA FIN A 7 E TUTTE A SALIRE ****/
			    		//VINCO TUTTE LE CARTE FIN AL 7 IN TUTTI I SEMI - CERCO LA CARTA PIU ALTA DI OGNI SEME
			    		int cx=0;
			    		// Each pass takes the smallest non-empty group, ties in order DEN, COP,
			    		// SPA, BAS. It leads that suit's weakest card only if the group holds no
			    		// ace, 2 or 3 and the run of consecutive scores rising from its weakest
			    		// card tops out below the suit's PuntMax value; otherwise the group is
			    		// dropped.
			    		do
			    		{
			    			cx++;
			    			if (caDEN.size()>0 && 
			    					(caDEN.size()<=caCOP.size() || caCOP.size()==0) &&
			    					(caDEN.size()<=caSPA.size() || caSPA.size()==0) &&
			    					(caDEN.size()<=caBAS.size() || caBAS.size()==0) )
			    			{
			    				if (PunteggioCarta(GetFirst(caDEN))<=10)
			    				{
			    					// Example: group scores 10, 7, 6, 5 give VerificaMaxValue 7;
			    					// with PuntMaxDEN at 13 the 5 is led.
			    					if (VerificaMaxValue(caDEN)<dati.PuntMaxDEN)
			    						carta=GetLast(caDEN);
			    					else
			    						caDEN.clear();
			    				}
			    				else
			    					caDEN.clear();//ESCLUDE X DIVERSIFICARE
			    			}	    			
			    			else if (caCOP.size()>0 && 
			    					(caCOP.size()<=caDEN.size() || caDEN.size()==0) &&
			    					(caCOP.size()<=caSPA.size() || caSPA.size()==0) &&
			    					(caCOP.size()<=caBAS.size() || caBAS.size()==0) )
			    			{
			    				if (PunteggioCarta(GetFirst(caCOP))<=10)
			    				{
			    					if (VerificaMaxValue(caCOP)<dati.PuntMaxCOP)
				    					carta=GetLast(caCOP);
			    					else
			    						caCOP.clear();
			    				}
			    				else
			    					caCOP.clear();//ESCLUDE X DIVERSIFICARE
			    			}
			    			else if (caSPA.size()>0 && 
			    					(caSPA.size()<=caDEN.size() || caDEN.size()==0) &&
			    					(caSPA.size()<=caCOP.size() || caCOP.size()==0) &&
			    					(caSPA.size()<=caBAS.size() || caBAS.size()==0) )
			    			{
			    				if (PunteggioCarta(GetFirst(caSPA))<=10)
			    				{
			    					if (VerificaMaxValue(caSPA)<dati.PuntMaxSPA)
				    					carta=GetLast(caSPA);
			    					else
			    						caSPA.clear();
			    				}
			    				else
			    					caSPA.clear();//ESCLUDE X DIVERSIFICARE
			    			}
			    			else
			    			{
			    				if (caBAS.size()>0 && 
			    						(caBAS.size()<=caDEN.size() || caDEN.size()==0) &&
				    					(caBAS.size()<=caCOP.size() || caCOP.size()==0) &&
				    					(caBAS.size()<=caSPA.size() || caSPA.size()==0) )
			    				{
			    					if (PunteggioCarta(GetFirst(caBAS))<=10)
			    					{
				    					if (VerificaMaxValue(caBAS)<dati.PuntMaxBAS)
				    						carta=GetLast(caBAS);
				    					else
				    						caBAS.clear();
			    					}
			    					else
				    					caBAS.clear();//ESCLUDE X DIVERSIFICARE	    
			    				}
			    			}
			    		}while(cx<4 && carta==-1);
		    		
			    		//SE NON TROVA NIENTE 
		    			if (carta==-1)
					    {
		    				// The fallback restores the groups and weighs each suit by cards in
		    				// hand plus cards of that suit already collected.
		    				caDEN=caDENold;
		    				caCOP=caCOPold;
		    				caSPA=caSPAold;
		    				caBAS=caBASold;
					    			
		    				int nDEN,nCOP,nSPA,nBAS;
		    				nDEN=0;
		    				nCOP=0;
		    				nSPA=0;
		    				nBAS=0;
		    				if (caDEN.size()>0)
		    					nDEN=caDEN.size()+dati.DenaroUscite;
		    				if (caCOP.size()>0)
		    					nCOP=caCOP.size()+dati.CoppeUscite;
		    				if (caSPA.size()>0)
		    					nSPA=caSPA.size()+dati.SpadaUscite;
		    				if (caBAS.size()>0)
		    					nBAS=caBAS.size()+dati.BastoniUscite;
		    					
		    				int pLastDEN,pLastCOP,pLastSPA,pLastBAS;
		    				pLastDEN=0;
		    				pLastCOP=0;
		    				pLastSPA=0;
		    				pLastBAS=0;
		    				if (nDEN>0)
		    					pLastDEN=VerificaMaxValue(caDEN);
		    				if (nCOP>0)
		    					pLastCOP=VerificaMaxValue(caCOP);
		    				if (nSPA>0)
		    					pLastSPA=VerificaMaxValue(caSPA);
		    				if (nBAS>0)
		    					pLastBAS=VerificaMaxValue(caBAS);
		    				//MI TENGO I SEMI E LA CARTA più bassa più sfruttata
		    				if (nDEN>0 && pLastDEN!=dati.PuntMaxDEN && 
		    						(nDEN>nCOP || (nDEN==nCOP && pLastDEN<=PunteggioCarta(GetLast(caCOP)))) &&
		    			    		(nDEN>nSPA || (nDEN==nSPA && pLastDEN<=PunteggioCarta(GetLast(caSPA)))) &&
		    			    		(nDEN>nBAS || (nDEN==nBAS && pLastDEN<=PunteggioCarta(GetLast(caBAS)))) )
		    				{
			    				// A suit is chosen when its run top differs from its PuntMax value
			    				// and its weight is strictly greatest, or tied with a suit whose
			    				// weakest card scores at least this run top; the weakest card of
			    				// that suit is led.
			    				carta=GetLast(caDEN);
			    			}
			    			else if (nCOP>0 && pLastCOP!=dati.PuntMaxCOP && 
			    					(nCOP>nDEN || (nCOP==nDEN && pLastCOP<=PunteggioCarta(GetLast(caDEN)))) && 
			    					(nCOP>nSPA || (nCOP==nSPA && pLastCOP<=PunteggioCarta(GetLast(caSPA)))) && 			    							
			    					(nCOP>nBAS || (nCOP==nBAS && pLastCOP<=PunteggioCarta(GetLast(caBAS)))) )
			    			{
			    				carta=GetLast(caCOP);
			    			}
			    			else if (nSPA>0 && pLastSPA!=dati.PuntMaxSPA && 
			    					(nSPA>nDEN || (nSPA==nDEN && pLastSPA<=PunteggioCarta(GetLast(caDEN)))) && 
			    					(nSPA>nCOP || (nSPA==nCOP && pLastSPA<=PunteggioCarta(GetLast(caCOP)))) &&
			    					(nSPA>nBAS || (nSPA==nBAS && pLastSPA<=PunteggioCarta(GetLast(caBAS)))) )
			    			{
			    				carta=GetLast(caSPA);
			    			}
			    			else if (nBAS>0 && pLastBAS!=dati.PuntMaxBAS && 
			    					(nBAS>nDEN || (nBAS==nDEN && pLastBAS<=PunteggioCarta(GetLast(caDEN)))) && 
			    					(nBAS>nCOP || (nBAS==nCOP && pLastBAS<=PunteggioCarta(GetLast(caCOP)))) && 
			    					(nBAS>nSPA || (nBAS==nSPA && pLastBAS<=PunteggioCarta(GetLast(caSPA)))) )
			    			{
			    				carta=GetLast(caBAS);
			    			}
		    				
		    				// If no suit qualifies, the weakest playable card is led.
		    				if (carta==-1)
		    					carta = GetLast(ca);
					    }	    				
    				}
    			}
    			
        		if (carta>0)
        		{
        			// Maps the chosen value back to its slot by tag.
        			int ixCarta=GetIndiceCartaDaTag(carta);
    				ImageView c=imgCarte[ixCarta];
    				InserisciCartaSulTavolo(c);
    				//Verifico se il giro è completo
    	    		tot=GetCarteTavolo(vc,cid);
    	    		// The fourth card sets dati.preleva instead of collecting, so the user sees
    	    		// the full trick for one tick.
    	    		if (tot<4)
    	    		{
    	    			//RUOTO
    	    			dati.ToccaAlGiocatore++;
    	    			VisualizzaAChiTocca();
    	    		}
    	    		else
    	    			dati.preleva=true;
        		}	
    		}
		}
		// Cancelled on every tick; StartTimer below starts a fresh one only while a computer must
		// act or a trick waits to be collected.
		timer.cancel();
		SalvaDati();
    	ImpostaGUI();
    	if (dati.stato==STATO_GAME && dati.GameInCorso && (dati.ToccaAlGiocatore!=4 || dati.preleva))
    		StartTimer(2);
    }
    
	//Gestione Carte
    int GetImageDaIndice(int c)
    {
    	// Maps a card value to its drawable: 0 is the image used for face-down slots and 1–40 the
    	// card faces; any other value returns 0.
    	int p=0;
    	switch (c)
    	{
    		case 0:
    			p=R.drawable.c00;
    			break;
    		case 1:
    			p=R.drawable.c01;
    			break;
    		case 2:
    			p=R.drawable.c02;
    			break;
    		case 3:
    			p=R.drawable.c03;
    			break;
    		case 4:
    			p=R.drawable.c04;
    			break;
    		case 5:
    			p=R.drawable.c05;
    			break;
    		case 6:
    			p=R.drawable.c06;
    			break;
    		case 7:
    			p=R.drawable.c07;
    			break;
    		case 8:
    			p=R.drawable.c08;
    			break;
    		case 9:
    			p=R.drawable.c09;
    			break;
    		case 10:
    			p=R.drawable.c10;
    			break;
    		case 11:
    			p=R.drawable.c11;
    			break;
    		case 12:
    			p=R.drawable.c12;
    			break;
    		case 13:
    			p=R.drawable.c13;
    			break;
    		case 14:
    			p=R.drawable.c14;
    			break;
    		case 15:
    			p=R.drawable.c15;
    			break;
    		case 16:
    			p=R.drawable.c16;
    			break;
    		case 17:
    			p=R.drawable.c17;
    			break;
    		case 18:
    			p=R.drawable.c18;
    			break;
    		case 19:
    			p=R.drawable.c19;
    			break;
    		case 20:
    			p=R.drawable.c20;
    			break;
    		case 21:
    			p=R.drawable.c21;
    			break;
    		case 22:
    			p=R.drawable.c22;
    			break;
    		case 23:
    			p=R.drawable.c23;
    			break;
    		case 24:
    			p=R.drawable.c24;
    			break;
    		case 25:
    			p=R.drawable.c25;
    			break;
    		case 26:
    			p=R.drawable.c26;
    			break;
    		case 27:
    			p=R.drawable.c27;
    			break;
    		case 28:
    			p=R.drawable.c28;
    			break;
    		case 29:
    			p=R.drawable.c29;
    			break;
    		case 30:
    			p=R.drawable.c30;
    			break;
    		case 31:
    			p=R.drawable.c31;
    			break;
    		case 32:
    			p=R.drawable.c32;
    			break;
    		case 33:
    			p=R.drawable.c33;
    			break;
    		case 34:
    			p=R.drawable.c34;
    			break;
    		case 35:
    			p=R.drawable.c35;
    			break;
    		case 36:
    			p=R.drawable.c36;
    			break;
    		case 37:
    			p=R.drawable.c37;
    			break;
    		case 38:
    			p=R.drawable.c38;
    			break;
    		case 39:
    			p=R.drawable.c39;
    			break;
    		case 40:
    			p=R.drawable.c40;
    			break;
    	}
    	return p;
    }
    
    int GetImageDaIndiceSel(int c)
    {
    	// Same mapping onto the s-series drawables, with 0 still giving the face-down image.
    	int p=0;
    	switch (c)
    	{
    		case 0:
    			p=R.drawable.c00;
    			break;
    		case 1:
    			p=R.drawable.s01;
    			break;
    		case 2:
    			p=R.drawable.s02;
    			break;
    		case 3:
    			p=R.drawable.s03;
    			break;
    		case 4:
    			p=R.drawable.s04;
    			break;
    		case 5:
    			p=R.drawable.s05;
    			break;
    		case 6:
    			p=R.drawable.s06;
    			break;
    		case 7:
    			p=R.drawable.s07;
    			break;
    		case 8:
    			p=R.drawable.s08;
    			break;
    		case 9:
    			p=R.drawable.s09;
    			break;
    		case 10:
    			p=R.drawable.s10;
    			break;
    		case 11:
    			p=R.drawable.s11;
    			break;
    		case 12:
    			p=R.drawable.s12;
    			break;
    		case 13:
    			p=R.drawable.s13;
    			break;
    		case 14:
    			p=R.drawable.s14;
    			break;
    		case 15:
    			p=R.drawable.s15;
    			break;
    		case 16:
    			p=R.drawable.s16;
    			break;
    		case 17:
    			p=R.drawable.s17;
    			break;
    		case 18:
    			p=R.drawable.s18;
    			break;
    		case 19:
    			p=R.drawable.s19;
    			break;
    		case 20:
    			p=R.drawable.s20;
    			break;
    		case 21:
    			p=R.drawable.s21;
    			break;
    		case 22:
    			p=R.drawable.s22;
    			break;
    		case 23:
    			p=R.drawable.s23;
    			break;
    		case 24:
    			p=R.drawable.s24;
    			break;
    		case 25:
    			p=R.drawable.s25;
    			break;
    		case 26:
    			p=R.drawable.s26;
    			break;
    		case 27:
    			p=R.drawable.s27;
    			break;
    		case 28:
    			p=R.drawable.s28;
    			break;
    		case 29:
    			p=R.drawable.s29;
    			break;
    		case 30:
    			p=R.drawable.s30;
    			break;
    		case 31:
    			p=R.drawable.s31;
    			break;
    		case 32:
    			p=R.drawable.s32;
    			break;
    		case 33:
    			p=R.drawable.s33;
    			break;
    		case 34:
    			p=R.drawable.s34;
    			break;
    		case 35:
    			p=R.drawable.s35;
    			break;
    		case 36:
    			p=R.drawable.s36;
    			break;
    		case 37:
    			p=R.drawable.s37;
    			break;
    		case 38:
    			p=R.drawable.s38;
    			break;
    		case 39:
    			p=R.drawable.s39;
    			break;
    		case 40:
    			p=R.drawable.s40;
    			break;
    	}
    	return p;
    }
    
    /**
     * Needs four entries in vc and cid, indexed by seat minus one because GetCarteTavolo scans
     * slots 40–43 in order. The winner is the seat whose score is strictly above the other three;
     * off-suit cards count 0, so a lead-suit card always wins.
     */
    void PrelevaCarte(final ArrayList<Integer> vc, final ArrayList<Integer> cid)
    {
    	//Stabilisco a chi tocca
    	if (PunteggioCarta(vc.get(0))>PunteggioCarta(vc.get(1)) && 
    			PunteggioCarta(vc.get(0))>PunteggioCarta(vc.get(2)) && 
    			PunteggioCarta(vc.get(0))>PunteggioCarta(vc.get(3)) )
			dati.ToccaAlGiocatore=1;
		else if (PunteggioCarta(vc.get(1))>PunteggioCarta(vc.get(0)) && 
				PunteggioCarta(vc.get(1))>PunteggioCarta(vc.get(2)) && 
				PunteggioCarta(vc.get(1))>PunteggioCarta(vc.get(3)) )
			dati.ToccaAlGiocatore=2;
		else if (PunteggioCarta(vc.get(2))>PunteggioCarta(vc.get(0)) && 
				PunteggioCarta(vc.get(2))>PunteggioCarta(vc.get(1)) && 
				PunteggioCarta(vc.get(2))>PunteggioCarta(vc.get(3)) )
			dati.ToccaAlGiocatore=3;
		else if (PunteggioCarta(vc.get(3))>PunteggioCarta(vc.get(0)) && 
				PunteggioCarta(vc.get(3))>PunteggioCarta(vc.get(1)) && 
				PunteggioCarta(vc.get(3))>PunteggioCarta(vc.get(2)) )
			dati.ToccaAlGiocatore=4;
		//Prelevo
		final int lx=cid.size();
		for (int x=0;x<lx;x++)
		{
			// Each collected card goes to the winner's pile and raises its suit's collected count
			// before its table slot is emptied.
			final ImageView c = imgCarte[GetIndiceCarta(cid.get(x))];
			int va=Integer.valueOf((String)c.getTag());
			if (dati.ToccaAlGiocatore==1)
				dati.cartePC1.add(va);
			else if (dati.ToccaAlGiocatore==2)
				dati.cartePC2.add(va);
			else if (dati.ToccaAlGiocatore==3)
				dati.cartePC3.add(va);
			else if (dati.ToccaAlGiocatore==4)
				dati.carteGiocatore.add(va);
			
			//Aggiorno valori
			int se=(va-1)/10;
			if (se==0)
				dati.DenaroUscite++;
			else if (se==1)
				dati.CoppeUscite++;
			else if (se==2)
				dati.SpadaUscite++;
			else if (se==3)
				dati.BastoniUscite++;
			
			// Hiding the slot is what GetCarteTavolo and CarteFinite check; the empty tag marks it
			// as holding no card.
			c.setVisibility(View.INVISIBLE);
			c.setImageResource(GetImageDaIndice(0));
			c.setTag("");
		}
		//RIASSIGNO I PUNTI MAX PER SEME
		dati.PuntMaxDEN=CercaMaxCarta(0);
		// PuntMax values are recomputed from the updated piles, so the leading strategy in
		// onInterval sees each suit's new highest uncollected score.
		dati.PuntMaxCOP=CercaMaxCarta(1);
		dati.PuntMaxSPA=CercaMaxCarta(2);
		dati.PuntMaxBAS=CercaMaxCarta(3);
		
		//Ultima presa
		dati.ultPresa=dati.ToccaAlGiocatore;
    }
    
    /**
     * True if the list holds a card of the given suit whose rank score equals vc; e.g. value 23
     * (suit 2, rank 3) matches vc 13 for suit 2.
     */
    boolean CartaPresente(final ArrayList<Integer> ca,int vc,int seme)
    {
    	boolean ret = false;
    	int lx=ca.size();
    	for (int y=0;y<lx;y++)
		{
			final int va=GetItem(ca,y);
			if ((va-1)/10==seme)//seme
			{
				int v=va%10;
				if (v==0) v=10;
				int p=PunteggioCarta(v);//valore
				if (p==vc)
					return true;	
			}
		}
    	return ret;
    }
    
    /**
     * Walks scores down from 13 while each is already in some collected pile and returns the first
     * one that is not; e.g. with a suit's 3 and 2 collected but not its ace it gives 11. If 13
     * down to 4 are all collected it returns 4.
     */
    int CercaMaxCarta(int seme)
    {
    	int ret = 13;
    	boolean trovato=true;
    	//DECRESCENTE
    	for (int x=13;x>3 && trovato;x--)
    	{
    		//SE NON LA TROVA NELLE PRESE LA CARTA E ANCORA IN GIOCO
    		trovato=CartaPresente(dati.cartePC1,x,seme);
    		if (!trovato)
    			trovato=CartaPresente(dati.cartePC2,x,seme);
    		if (!trovato)
    			trovato=CartaPresente(dati.cartePC3,x,seme);
    		if (!trovato)
    			trovato=CartaPresente(dati.carteGiocatore,x,seme);
    		ret=x;
    	}
    	return ret;
    }

    /**
     * Moves the card to the current seat's table slot (seat + 39), sets the lead suit if none is
     * set yet, and counts one fewer card left in the hand.
     */
    void InserisciCartaSulTavolo(final ImageView carta)
    {
    	carta.setVisibility(View.INVISIBLE);
   		RefreshCarteGiocatore();
   		int x= dati.ToccaAlGiocatore + 40 -1 ;
   		int v=Integer.valueOf((String)carta.getTag());
   		imgCarte[x].setImageResource(GetImageDaIndice(v));
   		imgCarte[x].setTag(carta.getTag());
   		imgCarte[x].setVisibility(View.VISIBLE);
   		if (dati.seme==-1)
   			dati.seme=(v-1)/10;
   		dati.carteRimanenti--;
    }
    
    /**
     * Accepts a card value 1–40 or a rank 1–10: values above 10 are first reduced to rank, with 0
     * becoming 10. Ranks 4–10 score as themselves and 1, 2, 3 score 11, 12, 13, so a 3 is
     * strongest; e.g. 23 gives 13 and 30 gives 10. Input 0 scores 0.
     */
    int PunteggioCarta(int v)
    {
    	int ret=0;
    	if (v>10)
    	{
    		v=v%10;
    		if (v==0) v=10;
    	}
    	if (v>3)
    		ret = v;//Valore puntate
    	else if (v!=0)
    		ret = v + 10;
    	return ret;
    }
    
    /**
     * Adds the visible cards of the 10 slots from ind that may be played: any card when leading or
     * when piombo, except suit 3 on the hand's very first card; otherwise only the lead suit.
     */
    void GetCarteDisponibili(ArrayList<Integer> ca,int ind,boolean piombo)
    {
    	final int fin=ind+10;
    	for (int x=ind;x<fin;x++)
    	{
    		final ImageView c = imgCarte[x];
    		int v=Integer.valueOf((String)c.getTag());
    		if (c.getVisibility()==View.VISIBLE)
    		{
    			if (dati.seme==-1 || piombo)
	    		{
	    			if (dati.carteRimanenti!=40 || v<=30)//ALLA PRIMA GIOCATA NIENTE BASTONI
	    				ca.add(v);
	    		}
	    		else if ((v-1)/10==dati.seme)//seme
	    			ca.add(v);
    		}
    	}
    }
    
    /**
     * Returns 0 instead of throwing for an index past the end; GetLast and GetFirst do the same
     * for an empty list, and 0 scores 0 in PunteggioCarta.
     */
    int GetItem(final ArrayList<Integer> lista, int ind)
    {
    	int ret=0;
    	if (lista.size()>ind)
    		ret=lista.get(ind);
    	return ret;
    }
    
    int GetLast(final ArrayList<Integer> lista)
    {
    	int ret=0;
    	if (lista.size()>0)
    		ret=lista.get(lista.size()-1);
    	return ret;
    }
    
    int GetFirst(final ArrayList<Integer> lista)
    {
    	int ret=0;
    	if (lista.size()>0)
    		ret=lista.get(0);
    	return ret;
    }
    
    /**
     * Clears the four groups and fills them by suit 0–3 keeping the input's order, so sorted input
     * gives sorted groups.
     */
    void DividiCartePerSeme(ArrayList<Integer> ca,ArrayList<Integer> caDEN,ArrayList<Integer> caCOP,ArrayList<Integer> caSPA,ArrayList<Integer> caBAS)
    {
    	int lx=ca.size();
    	caDEN.clear();
    	caCOP.clear();
    	caSPA.clear();
    	caBAS.clear();
    	int se;
    	for (int x=0;x<lx;x++)
        {
        	se=(ca.get(x)-1)/10;
        	if (se==0)
        		caDEN.add(ca.get(x));
        	else if (se==1)
        		caCOP.add(ca.get(x));
        	else if (se==2)
        		caSPA.add(ca.get(x));
        	else if (se==3)
        		caBAS.add(ca.get(x));
        }
    }

	void SetCursorCarteGiocatore(boolean stato)
	{
	}    
    
    //Metodi Carte
    void RefreshCarteGiocatore()
    {
    }
    /**
     * Used when a hand is abandoned: totals and lead suit are cleared, all 40 hand slots show
     * face-down with empty tags, and the four table slots are hidden.
     */
    void ResetCarte()
    {
    	dati.ScoreGiocatore=0;
		dati.ScorePC1=0;
		dati.ScorePC2=0;
		dati.ScorePC3=0;
		dati.seme=-1;
		VisualizzaPunteggio();
		//PULISCO GUI FINCHE NON CLICK NUOVO
		int x;
		for (x=0;x<10;x++)
		{
			imgCarte[x].setImageResource(GetImageDaIndice(0));
			imgCarte[x].setTag("");
			imgCarte[x].setVisibility(View.VISIBLE);
		}
		for (x=10;x<20;x++)
		{
			imgCarte[x].setImageResource(GetImageDaIndice(0));
			imgCarte[x].setTag("");
			imgCarte[x].setVisibility(View.VISIBLE);
		}
		for (x=20;x<30;x++)
      	{
      		imgCarte[x].setImageResource(GetImageDaIndice(0));
      		imgCarte[x].setTag("");
      		imgCarte[x].setVisibility(View.VISIBLE);
      	}
		for (x=30;x<40;x++)
      	{
      		imgCarte[x].setImageResource(GetImageDaIndice(0));
      		imgCarte[x].setTag("");
      		imgCarte[x].setVisibility(View.VISIBLE);
      	}
		//tavolo
		imgCarte[40].setImageResource(GetImageDaIndice(0));
		imgCarte[40].setTag("");
		imgCarte[40].setVisibility(View.INVISIBLE);
		imgCarte[41].setImageResource(GetImageDaIndice(0));
		imgCarte[41].setTag("");
		imgCarte[41].setVisibility(View.INVISIBLE);
		imgCarte[42].setImageResource(GetImageDaIndice(0));
		imgCarte[42].setTag("");
		imgCarte[42].setVisibility(View.INVISIBLE);
		imgCarte[43].setImageResource(GetImageDaIndice(0));
		imgCarte[43].setTag("");
		imgCarte[43].setVisibility(View.INVISIBLE);
		
		dati.Messaggio = "";
		lblMessaggio.setText(dati.Messaggio);
    }
    
    /**
     * True when none of the visible slots among the 10 from ix holds suit s; ix is 30 for the user
     * or (seat-1)*10 for a computer.
     */
    boolean IsPiombo(int s,int ix)
    {
    	boolean ret=true;
    	final int fin=ix+10;
    	for (int x=ix;x<fin;x++)
    	{
    		if (imgCarte[x].getVisibility()==View.VISIBLE)
    		{
    			int v=Integer.valueOf((String)imgCarte[x].getTag());
	    		if ((v-1)/10==s)//seme
	    			return false;
    		}
    	}
    	return ret;
    }
    
    /**
     * Slot x receives arEstrazione[x], so seat x/10+1 gets ten cards, and only the user's slots
     * 30–39 get face images. The seat that receives value 4 leads; after MescolaCarte the list
     * holds each of 1–40, so that value is always found.
     */
    void DistribuisciCarte()
    {
    	//Cerco chi ha il 4 di denari
    	int tocca=-1;
    	for (int x=0;x<40;x++)
    	{
    		imgCarte[x].setTag(String.valueOf(dati.arEstrazione.get(x)));
    		dati.Carta[x]=(String) imgCarte[x].getTag();
    		if (x>=30)//Solo mie
    			imgCarte[x].setImageResource(GetImageDaIndice(dati.arEstrazione.get(x)));
    		//4 DI DENARI
    		if (dati.arEstrazione.get(x)==4)
    			tocca=x/10;
    		imgCarte[x].setVisibility(View.VISIBLE);
    		dati.CarteVisibili[x]=true;
    	}
    	dati.ToccaAlGiocatore=tocca+1;
    }
    
    
    /**
     * The hand ends when carteRimanenti reaches 0 and no hand slot is visible; GameInCorso then
     * goes false, so later ticks and taps are ignored.
     */
    boolean FinePartita()
    {
    	boolean z=dati.carteRimanenti==0 && CarteFinite();
    	if (z)
    	{
    		dati.GameInCorso=false;
    		dati.Messaggio = "End hand";
			lblMessaggio.setText(dati.Messaggio);
    	}
    	return z;
    }
    
    boolean CarteFinite()
    {
    	boolean ret=true;
    	for (int x=0;x<40;x++)
    	{
    		if (imgCarte[x].getVisibility()==View.VISIBLE)
    		{
    			ret=false;
    			break;
    		}
    	}
    	return ret;
    }

	/**
	 * Resets the collected piles, per-suit collected counts and PuntMax values (13 each), then
	 * builds a random order of the values 1–40 by drawing until an unused value appears; the loop
	 * ends only if Enviroment.Random can return each of 1–40.
	 */
	void MescolaCarte() {
		dati.cartePC1.clear();
		dati.cartePC2.clear();
		dati.cartePC3.clear();
		dati.carteGiocatore.clear();
		dati.ultPresa=0;
		dati.DenaroUscite=0;
		dati.CoppeUscite=0;
		dati.SpadaUscite=0;
		dati.BastoniUscite=0;
		dati.PuntMaxDEN=13;
		dati.PuntMaxCOP=13;
		dati.PuntMaxSPA=13;
		dati.PuntMaxBAS=13;
		dati.arEstrazione.clear();
		for (int x=0;x<40;x++)
		{
			//INIZIO MESCOLO
			boolean trovato=false;
			do
			{
			    int v;
			    v = Enviroment.Random(1, 40);
			    if (!dati.arEstrazione.contains(v))
			    {
			    	dati.arEstrazione.add(v);
			    	trovato=true;
			    }
			}while (!trovato);
		}
		dati.carteRimanenti=40;
	}
    
    /**
     * Returns the last slot whose view id matches, or 0 when none does.
     */
    int GetIndiceCarta(int id)
    {
    	int idx=0;
    	int lx=imgCarte.length;
    	for (int x=0;x<lx;x++)
    	{
    		if (imgCarte[x].getId()==id)
    			idx=x;
    	}
    	return idx;
    }
    
    /**
     * Returns the first slot whose tag parses to va, or 0 if none.
     */
    int GetIndiceCartaDaTag(int va)
    {
    	int idx=0;
    	int lx=imgCarte.length;
    	for (int x=0;x<lx;x++)
    	{
    		int v=Integer.valueOf((String)imgCarte[x].getTag());
    		if (v==va)
    		{
    			idx=x;
    			break;
    		}
    	}
    	return idx;
    }
    
    /**
     * Fills valori with one entry per shown table slot 40–43 (rank for lead-suit cards, 0 for
     * others) and arId with that slot's view id, and returns how many cards lie on the table.
     */
    int GetCarteTavolo(ArrayList<Integer> valori, ArrayList<Integer> arId)
    {
    	valori.clear();
    	arId.clear();
    	int v,va,y;
    	int lxTav=imgCarte.length;
    	for (y=40;y<lxTav;y++)
    	{
    		if (imgCarte[y].getVisibility()!=View.INVISIBLE)
    		{
    			v=Integer.valueOf((String)imgCarte[y].getTag());
    			va=v%10;
    			if (va==0) va=10;
    			
    			if ((v-1)/10==dati.seme)//SOLO STESSO SEME
    				valori.add(va);
    			else//PER GESTIRE PIOMBO
    				valori.add(0);
    			
    			arId.add(imgCarte[y].getId());
    		}
    	}
    	return valori.size();
    }
    
    /**
     * Scores each pile with GetPunti and gives the last trick's winner the rest of 21; the rest is
     * at least 1, since aces total 14 and the 20 other point cards yield at most 6 whole points. A
     * seat that took all 21 scores 0 and each other seat 11.
     */
    void ContaPunteggio()
    {
    	int PuntiPC1,PuntiPC2,PuntiPC3,PuntiGiocatore;
    	PuntiPC1=GetPunti(dati.cartePC1);
    	PuntiPC2=GetPunti(dati.cartePC2);
    	PuntiPC3=GetPunti(dati.cartePC3);
    	PuntiGiocatore=GetPunti(dati.carteGiocatore);

    	//Eventuali rimanenti
    	int diff=21-PuntiPC1-PuntiPC2-PuntiPC3-PuntiGiocatore;
    	if (dati.ultPresa==1)
			PuntiPC1+=diff;
		else if (dati.ultPresa==2)
			PuntiPC2+=diff;
		else if (dati.ultPresa==3)
			PuntiPC3+=diff;
		else if (dati.ultPresa==4)
			PuntiGiocatore+=diff; 
    	if (PuntiPC1==21)
    	{
    		PuntiPC1=0;
    		PuntiPC2=11;
    		PuntiPC3=11;
    		PuntiGiocatore=11;
    	}
    	if (PuntiPC2==21)
    	{
    		PuntiPC1=11;
    		PuntiPC2=0;
    		PuntiPC3=11;
    		PuntiGiocatore=11;
    	}
    	if (PuntiPC3==21)
    	{
    		PuntiPC1=11;
    		PuntiPC2=11;
    		PuntiPC3=0;
    		PuntiGiocatore=11;
    	}
    	if (PuntiGiocatore==21)
    	{
    		PuntiPC1=11;
    		PuntiPC2=11;
    		PuntiPC3=11;
    		PuntiGiocatore=0;
    	}
    	// Per-hand points are kept in dati for the end-of-hand dialog, then added to the running
    	// totals.
    	dati.lblPuntiPC1="Android 1: "+String.valueOf(PuntiPC1);
		dati.lblPuntiPC2="Android 2: "+String.valueOf(PuntiPC2);
		dati.lblPuntiPC3="Android 3: "+String.valueOf(PuntiPC3);
		dati.lblPuntiGiocatore="Player: "+String.valueOf(PuntiGiocatore);
    	//OK
    	dati.ScorePC1+=PuntiPC1;
    	dati.ScorePC2+=PuntiPC2;
    	dati.ScorePC3+=PuntiPC3;
    	dati.ScoreGiocatore+=PuntiGiocatore;
    	VisualizzaPunteggio();
    	//Dialog
    	dati.stato= STATO_END_STEP;
    	// The state becomes STATO_END_STEP before the dialog, so onStart can show it again;
    	// confirming it reaches OnYes with KEY_END_STEP.
    	DialogForm.ShowEndStep(this,KEY_END_STEP,dati,this);
		
    }
    
    /**
     * The first suit-3 ace is worth valoreAsso, every other ace 1, and every three other point
     * cards 1, truncated; e.g. a suit-3 ace, one other ace and three other point cards give 11 + 1
     * + 1 = 13.
     */
    int GetPunti(final ArrayList<Integer> ca)
    {
    	int punti=0;
    	int assi=0;
    	int cartine=0;
    	int valoreAsso=11;//solo l'asso di bastoni vale 11 altrimenti si vede a parte
    	boolean assoBAS=false;
    	int v;
    	int lx=ca.size();
    	for (int x=0;x<lx;x++)
    	{
    		v=GetItem(ca, x);
    		if (CartaPunti(v))
    		{
    			if (PunteggioCarta(v)==11)//ASSO
    			{
    				if (!assoBAS && (v-1)/10==3)//BASTONI 
    					assoBAS=true;
    				else
    					assi++;
    			}
    			else
    				cartine++;
    		}
    	}
    	punti=assi;
    	if (assoBAS)
    		punti+=valoreAsso;
    	punti+=cartine/3;
    	return punti;
    }
    
    /**
     * Point cards are those scoring 8 or more: ranks 8, 9, 10 and the aces, 2s and 3s.
     */
    boolean CartaPunti(int v)
    {
    	return PunteggioCarta(v)>=8;//figure, assi, 2 e 3
    }
    
    void VisualizzaPunteggio()
    {
    	lblScorePC1Value.setText("Android 1: "+String.valueOf(dati.ScorePC1));
		lblScorePC2Value.setText("Android 2: "+String.valueOf(dati.ScorePC2));
		lblScorePC3Value.setText("Android 3: "+String.valueOf(dati.ScorePC3));
		lblScoreGiocatoreValue.setText("Player: "+String.valueOf(dati.ScoreGiocatore));
    }
    
    /**
     * Seats below 4 are computers.
     */
    void VisualizzaAChiTocca()
    {
    	if (dati.ToccaAlGiocatore<4)
    		dati.Messaggio = "Play Android "+String.valueOf(dati.ToccaAlGiocatore);
    	else
    		dati.Messaggio = "You play";
		lblMessaggio.setText(dati.Messaggio);
    }
    
    /**
     * Starting from the weakest card, climbs while each next card's score is exactly one higher
     * and returns the top of that run; e.g. scores 10, 7, 6, 5 give 7, and an empty list gives 0.
     */
    int VerificaMaxValue(ArrayList<Integer> ca)
    {
    	final int lx= ca.size();
    	int prec=0;
    	int va;
    	int ret= PunteggioCarta(GetLast(ca));
    	for (int x=lx-1;x>=0;x--)
    	{
    		va= PunteggioCarta(GetItem(ca,x));
    		if (prec+1==va)//Se fanno parte di una scala
    			ret=va;
    		else if (prec==0) //Prima carta
    			ret=va;
    		else
    			return ret;//7 6 5
    		
    		prec=va;
    	}
    	return ret;
    }

	/**
	 * Sorts by rank score from highest to lowest, ignoring suit, with the same mapping as
	 * PunteggioCarta: rank 0 (a 10) becomes 10 and ranks 1–3 become 11–13; equal ranks compare as
	 * 0, so the sort keeps their slot order.
	 */
	@Override//DECRESCENTE
	public int compare(Integer valueFirst, Integer valueSecond) {
		int r=0;
		valueFirst=valueFirst% 10;
		valueSecond=valueSecond% 10;
		if (valueFirst<=3)
			valueFirst=valueFirst+ 10;
		if (valueSecond<=3)
			valueSecond=valueSecond+ 10;
			
		if (valueFirst>valueSecond)
			r=-1;
		else if(valueFirst<valueSecond)
			r=1;
		else if(valueFirst==valueSecond)
			//Valori uguali
			r=0;
		return r;
	}
}
