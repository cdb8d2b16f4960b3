package zenratra.com.gitressette.type;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The saved state of the match, written by FileHelper.salvaDati after each move.
 */
public class DatiApplicazione implements Serializable {

	private static final long serialVersionUID = 1L;

	public int stato=0;
	public boolean GameInCorso=false;
	public boolean preleva=false;
	public int ToccaAlGiocatore=0;
	public String Messaggio="";

	//Visibilita e valore delle 44 carte (40 in mano e 4 sul tavolo)
	public boolean[] CarteVisibili=new boolean[44];
	public String[] Carta=new String[44];

	public int ScoreGiocatore=0, ScorePC1=0, ScorePC2=0, ScorePC3=0;
	public String lblPuntiGiocatore="", lblPuntiPC1="", lblPuntiPC2="", lblPuntiPC3="";

	//Prese della mano
	public ArrayList<Integer> cartePC1=new ArrayList<Integer>();
	public ArrayList<Integer> cartePC2=new ArrayList<Integer>();
	public ArrayList<Integer> cartePC3=new ArrayList<Integer>();
	public ArrayList<Integer> carteGiocatore=new ArrayList<Integer>();
	public ArrayList<Integer> arEstrazione=new ArrayList<Integer>();

	public int seme=-1;
	public int carteRimanenti=0;
	public int ultPresa=0;
	public int DenaroUscite=0, CoppeUscite=0, SpadaUscite=0, BastoniUscite=0;
	public int PuntMaxDEN=13, PuntMaxCOP=13, PuntMaxSPA=13, PuntMaxBAS=13;
}
