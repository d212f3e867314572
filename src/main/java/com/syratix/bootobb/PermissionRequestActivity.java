/*
 * Keeps the app behind a black screen until the storage write permission is granted, leading the
 * user through up to three localized prompts. onCreate picks the message and button texts for the
 * device locale and sets the stage to 0. onStart finishes at once if the permission is already
 * held; otherwise it shows the prompt for the current stage. A positive click asks the system for
 * the permission at stages 0 and 1, or opens this app's Settings page at stage 2, and a negative
 * click closes the app. onRequestPermissionsResult finishes on a grant, and otherwise advances the
 * stage and shows the next prompt.
 */
package com.syratix.bootobb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own dialog click listener and permission result callback, so both dialog clicks and
 * system answers feed back into the stage fields below.
 */
public class PermissionRequestActivity extends Activity
	implements ActivityCompat.OnRequestPermissionsResultCallback,
				DialogInterface.OnClickListener
{
	/**
	 * The dialog now on screen, kept so that showing a new prompt dismisses the old one first
	 * instead of stacking them.
	 */
	private AlertDialog m_alertDialog;
	
	/**
	 * Maps a locale code to three prompt texts indexed by stage, where only the first text takes
	 * the app name through %s. The two button maps use the same keys and the same stage indexing.
	 */
	private HashMap<String, String[]> m_locMessages;
	private HashMap<String, String[]> m_locPosButtons;
	private HashMap<String, String[]> m_locNegButtons;
	
	/**
	 * The three arrays chosen for the device locale in onCreate and never reassigned afterwards. A
	 * null entry in the negative array means that prompt has no negative button.
	 */
	private String[] m_messageStrings;
	private String[] m_posButtonStrings;
	private String[] m_negButtonStrings;
    
	/**
	 * Current prompt stage, 0 to 2: 0 is the first explanation, 1 the re-ask after a denial, 2 the
	 * Settings prompt. After onCreate sets it to 0 it only goes up, never down, while the instance
	 * lives.
	 */
	private int m_promptStage;

    // Uses the label resource if there is one, otherwise the non-localized label
	private String GetApplicationName() { 
	    ApplicationInfo ai = getApplicationInfo();
	    int stringId = ai.labelRes;
	    
	    // A label resource id of 0 means there is no string resource, so the plain label stored in
	    // the ApplicationInfo is used instead.
	    if (stringId == 0)
	        return ai.nonLocalizedLabel.toString();
	    else
	        return getString(stringId);
	}
    
    static protected class MyView extends View { // custom view class to hide other views
        public MyView(Context c) {
            super(c);
            
            setFocusable(true);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            // Fills the whole view with black on every draw and draws nothing else.
            canvas.drawColor(Color.BLACK);
        }
    }
	
	private void GoToSettingsPage() {
		Log.i("BootOBB", "Second.GoToSettingsPage");
		Intent myIntent = new Intent( );
		myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme with this app's own package name opens the details page for this
		// app, where the user can grant the permission by hand.
		myIntent.setData(Uri.fromParts("package", getPackageName(), null));
		// Started through the static helper at the end of the class, which skips a null intent.
		safedk_PermissionRequestActivity_startActivity(this, myIntent);
	}

	// Shows the prompt for the current stage
	protected void RequestStoragePermission() {
		Log.i("BootOBB", "Second.RequestStoragePermission");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String AppName = GetApplicationName();

        String strMessage = m_messageStrings[m_promptStage];
        String strPosButton = m_posButtonStrings[m_promptStage];
        String strNegButton = m_negButtonStrings[m_promptStage];

        // Not cancelable, so the back key or a tap outside can't close the prompt; the user has to
        // pick a button.
        builder.setCancelable(false);
        builder.setTitle( AppName );
        // String.format puts the app name in place of %s. The stage 1 and 2 texts have no %s, and
        // format ignores extra arguments, so those texts are shown unchanged.
        builder.setMessage( String.format( strMessage, AppName ) );
        // The negative entry is null at stage 0 in every language, so the first prompt offers only
        // the positive button.
        if( strPosButton != null ) {
        	builder.setPositiveButton( strPosButton, this );
        }
        if( strNegButton != null ) {
        	builder.setNegativeButton( strNegButton,  this );
        }
    
        // A prompt still open from before, as when the user left and came back, is replaced.
        if( m_alertDialog != null ) {
        	m_alertDialog.dismiss();
        }
        m_alertDialog = builder.create();
        m_alertDialog.show();
	}

	public void onClick(DialogInterface dialog, int id)
	{
		Log.i("BootOBB", "Second.onClick " + id);
	        
        // The dialog is closed before acting; the next prompt, if any, comes from
        // onRequestPermissionsResult or from onStart.
        dialog.cancel();
        
        // Cancel button (finish app)
        if (id == DialogInterface.BUTTON_NEGATIVE) {
        	// Closes this activity and the activities below it in the task that share its
        	// affinity, so the app exits rather than falling through to the screen behind.
        	finishAffinity();
        }
        else {  
        	// Before the last stage the system is asked again;
        	// at the last stage only the Settings page can grant the permission.
        	if ( m_promptStage < 2 ) {
        		// The answer arrives later in onRequestPermissionsResult, not here, and request
        		// code 0 is passed back there without being checked.
        		ActivityCompat.requestPermissions(this,
        				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				0);
        	}
        	else {
        		// Stage 2 is only left by going to Settings. m_promptStage is kept while this
        		// instance lives, so when the user returns without granting the permission,
        		// onStart shows the stage 2 prompt again.
        		GoToSettingsPage();
        	}
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("BootOBB", "Second.onCreate");
		super.onCreate(savedInstanceState);

		// The activity's only content is the black view; all text the user sees lives in the
		// dialogs.
		setContentView(new MyView(this));
		
		// Each of the three maps gets the same 14 keys, one per put below.
		m_locMessages = new HashMap<String, String[]>( 14 );
		m_locMessages.put( "en", new String[] {
						"%s needs permission to access your device storage, in order to read and write game files. It does not access your media or private files.",
						"Since you denied to give us permission for storage access, the game cannot begin. Would you like to quit?",
						"To start the game, please go to Settings and grant the game the required permissions."
				} );
		m_locMessages.put( "fr", new String[] {
				"%s a besoin de votre permission pour accéder au stockage de votre appareil pour lire et écrire les fichiers de jeu. Il n'accède pas à vos fichiers privés ni à vos fichiers multimédia.",
				"Étant donné que vous avez refusé de nous donner l'autorisation d'accéder au stockage, le jeu ne peut pas commencer. Souhaitez-vous quitter le jeu?",
				"Pour démarrer le jeu, veuillez aller dans Paramètres et accorder au jeu les autorisations requises."
		} );
		m_locMessages.put( "de", new String[] {
				"Für den Lese- und Schreibzugriff auf Spieldaten musst du %s die Erlaubnis geben, auf deinen Gerätespeicher zuzugreifen. Es findet kein Zugriff auf deine Medien oder privaten Daten statt.",
				"Da du uns keine Berechtigung für Speicherzugriff gegeben hast, kann das Spiel nicht starten. Möchtest du das Spiel beenden?",
				"Um das Spiel zu starten, musst du dem Spiel in den Einstellungen die erforderlichen Berechtigungen zuweisen."
		} );
		m_locMessages.put( "it", new String[] {
				"%s richiede l’autorizzazione per accedere al sistema di archiviazione del sistema, per poter leggere e sovrascrivere i file di gioco. Non accede ai file media o ai dati personali.",
				"Non è possibile avviare il gioco perché non hai fornito le autorizzazioni per accedere alla memoria del dispositivo. Vuoi uscire?",
				"Per avviare il gioco, vai nelle Impostazioni e fornisci al gioco le autorizzazioni richieste."
		} );
		m_locMessages.put( "es", new String[] {
				"%s necesita permiso para ingresar al almacenamiento de tu dispositivo con el fin de leer y escribir archivos del juego. No ingresará a tus archivos multimedia o archivos privados.",
				"Como no nos otorgaste permiso para acceder al almacenamiento de tu dispositivo, el juego no puede comenzar. ¿Deseas abandonar el juego?",
				"Para iniciar el juego, dirígete a Ajustes y concede al juego los permisos necesarios."
		} );
		m_locMessages.put( "pt", new String[] {
				"%s precisa da sua permissão para acessar o armazenamento do seu dispositivo para ler e escrever os arquivos do jogo. Seus arquivo de mídia e privados não serão acessados.",
				"Uma vez que você negou nos dar permissão para acesso ao armazenamento, o jogo não pode começar. Você gostaria de sair do jogo?",
				"Para iniciar o jogo, vá para Configurações e conceda ao jogo as permissões necessárias."
		} );
		m_locMessages.put( "ja", new String[] {
				"『%s』のゲームファイルを保存するためには、デバイスの保存スペースへのアクセス権限が必要です。なお、メディアやプライベートなデータへはアクセスしません。",
				">ストレージへのアクセスが許可されていないため。ゲームが開始できません。終了しますか？",
				">ゲームを開始するには、設定でゲームに必要な許可を与えてください。"
		} );
		m_locMessages.put( "ko", new String[] {
				"%s가 게임 파일을 읽고 쓰려면 기기 저장소 접근 권한이 필요합니다. 미디어나 개인 파일에는 접근하지 않습니다.",
				"저장 공간 접근 권한을 부여하지 않았기 때문에, 게임을 시작할 수 없습니다. 그만두시겠습니까?",
				"게임을 시작하려면 설정으로 이동해서 게임에 필요한 권한을 부여하세요."
		} );
		m_locMessages.put( "ru", new String[] {
				"%s требует разрешения на доступ к памяти твоего устройства для чтения и записывания игровых файлов. Приложение не имеет доступа к твоим файлам мультимедиа или личным файлам.",
				"Поскольку вы не дали нам разрешение на доступ к хранилищу, игра не может начаться. Вы бы хотели выйти?",
				"Чтобы начать игру, пожалуйста, дайте игре разрешение на доступ к хранилищу в Настройках."
		} );
		m_locMessages.put( "zh", new String[] {
				"%s 需要获得访问设备存储的权限，以便读取和编写游戏文件。此操作不会访问你的媒体或私人文件。",
				"由于你拒绝提供存取访问权限，游戏无法开始。你想退出吗？",
				"要启动游戏，请进入设置并批准游戏所需的权限。"
		} );
		m_locMessages.put( "zh_CN", new String[] {
				"%s 需要获得访问设备存储的权限，以便读取和编写游戏文件。此操作不会访问你的媒体或私人文件。",
				"由于你拒绝提供存取访问权限，游戏无法开始。你想退出吗？",
				"要启动游戏，请进入设置并批准游戏所需的权限。"
		} );
		m_locMessages.put( "zh_TW", new String[] {
				"%s 需要獲得訪問設備存儲的許可權，以便讀取和編寫遊戲檔。此操作不會訪問你的媒體或私人檔。",
				"礙於你拒絕授予儲存空間存取權限，遊戲無法開始。你想退出嗎？",
				"如要開始遊戲，請前往「設定」授予遊戲所需的權限。"
		} );
		m_locMessages.put( "zh_HK", new String[] {
				"%s 需要獲得訪問設備存儲的許可權，以便讀取和編寫遊戲檔。此操作不會訪問你的媒體或私人檔。",
				"礙於你拒絕授予儲存空間存取權限，遊戲無法開始。你想退出嗎？",
				"如要開始遊戲，請前往「設定」授予遊戲所需的權限。"
		} );
		m_locMessages.put( "fi", new String[] {
				"%s tarvitsee luvan laitteen tiedostohallintaan pelitiedostojen lukua ja kirjoittamista varten. Emme käsittele media- tai yksityisiä tiedostoja.",
				"Koska kieltäydyt antamasta meille lupaa tallennustilan käyttöön, peli ei voi alkaa. Haluatko lopettaa?",
				"Aloita peli siirtymällä Asetuksiin ja myöntämällä pelille tarvittavat käyttöoikeudet."
		} );

		m_locPosButtons = new HashMap<String, String[]>(14);
		m_locPosButtons.put( "en", new String[] {
				"OK",
				"ASK FOR PERMISSION AGAIN",
				"SETTINGS"
				} );
		m_locPosButtons.put( "fr", new String[] {
				"OK",
				"DEMANDER À NOUVEAU LA PERMISSION",
				"PARAMÈTRES"
		} );
		m_locPosButtons.put( "de", new String[] {
				"O. K.",
				"ERNEUT UM BERECHTIGUNG BITTEN",
				"EINSTELLUNGEN"
		} );
		m_locPosButtons.put( "it", new String[] {
				"OK",
				"CHIEDI DI NUOVO L'AUTORIZZAZIONE",
				"IMPOSTAZIONI"
		} );
		m_locPosButtons.put( "es", new String[] {
				"OK",
				"PEDIR PERMISO DE NUEVO",
				"CONFIGURACIÓN"
		} );
		m_locPosButtons.put( "pt", new String[] {
				"OK",
				"SOLICITE PERMISSÃO NOVAMENTE",
				"DEFINIÇÕES"
		} );
		m_locPosButtons.put( "ja", new String[] {
				"OK",
				"許可をもう一度確認",
				"設定"
		} );
		m_locPosButtons.put( "ko", new String[] {
				"확인",
				"다시 권한 요청",
				"설정"
		} );
		m_locPosButtons.put( "ru", new String[] {
				"OK",
				"ЗАПРОСИТЬ РАЗРЕШЕНИЕ СНОВА",
				"НАСТРОЙКИ"
		} );
		m_locPosButtons.put( "zh", new String[] {
				"好的",
				"再次请求许可",
				"设置"
		} );
		m_locPosButtons.put( "zh_CN", new String[] {
				"好的",
				"再次请求许可",
				"设置"
		} );
		m_locPosButtons.put( "zh_TW", new String[] {
				"好的",
				"再要一次權限",
				"設定"
		} );
		m_locPosButtons.put( "zh_HK", new String[] {
				"好的",
				"再要一次權限",
				"設定"
		} );
		m_locPosButtons.put( "fi", new String[] {
				"OK",
				"KYSY LUVAA UUDELLEEN",
				"ASETUKSET"
		} );

		m_locNegButtons = new HashMap<String, String[]>(14);
		m_locNegButtons.put( "en", new String[] {
				null,
				"QUIT GAME",
				"QUIT GAME"
				} );
		m_locNegButtons.put( "fr", new String[] {
				null,
				"QUITTER LE JEU",
				"QUITTER LE JEU"
		} );
		m_locNegButtons.put( "de", new String[] {
				null,
				"SPIEL BEENDEN",
				"SPIEL BEENDEN"
		} );
		m_locNegButtons.put( "it", new String[] {
				null,
				"ESCI DAL GIOCO",
				"ESCI DAL GIOCO"
		} );
		m_locNegButtons.put( "es", new String[] {
				null,
				"SALIR DEL JUEGO",
				"SALIR DEL JUEGO"
		} );
		m_locNegButtons.put( "pt", new String[] {
				null,
				"SAIR DO JOGO",
				"SAIR DO JOGO"
		} );
		m_locNegButtons.put( "ja", new String[] {
				null,
				"ゲーム終了",
				"ゲーム終了"
		} );
		m_locNegButtons.put( "ko", new String[] {
				null,
				"게임 끝내기",
				"게임 끝내기"
		} );
		m_locNegButtons.put( "ru", new String[] {
				null,
				"ВЫЙТИ ИЗ ИГРЫ",
				"ВЫЙТИ ИЗ ИГРЫ"
		} );
		m_locNegButtons.put( "zh", new String[] {
				null,
				"退出游戏",
				"退出游戏"
		} );
		m_locNegButtons.put( "zh_CN", new String[] {
				null,
				"退出游戏",
				"退出游戏"
		} );
		m_locNegButtons.put( "zh_TW", new String[] {
				null,
				"退出遊戲",
				"退出遊戲"
		} );
		m_locNegButtons.put( "zh_HK", new String[] {
				null,
				"退出遊戲",
				"退出遊戲"
		} );
		m_locNegButtons.put( "fi", new String[] {
				null,
				"LOPETA PELI",
				"LOPETA PELI"
		} );

		// Locale.toString gives codes such as "en_US", "zh_CN", or with a script suffix such as
		// "zh_TW_#Hant". For example, "pt_BR" is not a key, so the language "pt" is used; "nl_NL"
		// matches neither and falls back to "en".
		Locale lang = Locale.getDefault();
		String fullCode = lang.toString();
		Log.i("BootOBB", "System lang: " + fullCode);

		// Traditional Chinese scripts use the zh_TW strings; otherwise the full
		// locale code is tried first, then the language code, then English.
		if ( fullCode.contains( "Hant" ) ) {
			m_messageStrings = m_locMessages.get( "zh_TW" );
            m_posButtonStrings = m_locPosButtons.get( "zh_TW" );
            m_negButtonStrings = m_locNegButtons.get( "zh_TW" );
        }
		else if ( m_locMessages.containsKey( fullCode ) ) {
			m_messageStrings = m_locMessages.get( fullCode );
            m_posButtonStrings = m_locPosButtons.get( fullCode );
            m_negButtonStrings = m_locNegButtons.get( fullCode );
		}
		else {
			String langCode = lang.getLanguage();
			if ( m_locMessages.containsKey( langCode ) ) {
				m_messageStrings = m_locMessages.get( langCode );
                m_posButtonStrings = m_locPosButtons.get( langCode );
                m_negButtonStrings = m_locNegButtons.get( langCode );
			}
			else {
				m_messageStrings = m_locMessages.get( "en" );
                m_posButtonStrings = m_locPosButtons.get( "en" );
                m_negButtonStrings = m_locNegButtons.get( "en" );
			}
		}

		// Starts at the first explanation; later starts of the same instance keep whatever stage
		// was reached.
		m_promptStage = 0;
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		// An empty grantResults array is treated as a denial, the same as an explicit refusal.
		if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
			Log.i("BootOBB", "Second.onRequestPermissionsResult " + requestCode
							+ " p=" + permissions[ 0 ] + " r=" + grantResults[ 0 ]);
			finish();
		}
		else {
			// After a plain denial the rationale check is true, so the stage goes up by one, for
			// example from 0 to 1. When it is false, as after the user chose not to be asked
			// again, the stage jumps straight to 2, since only Settings can still grant the
			// permission.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
					&& m_promptStage < 2 ) {
				m_promptStage++;
			}
			else {
				m_promptStage = 2;
			}
			// Shows the prompt for the new stage, replacing any dialog still open.
			RequestStoragePermission();
		}
	}
	
	// The permission is requested on every start; the activity finishes once it is granted,
	// also when that was done elsewhere, as on the Settings page.
	
	@Override
    protected void onStart() {
        Log.i("BootOBB", "Second.onStart");
        super.onStart();  // Always call the superclass method first
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
        	finish();
        	return;
        }
        // After onCreate this is stage 0; on later starts it is the stage reached so far.
        RequestStoragePermission();
    }
	
    /**
     * Starts the given intent from the given activity after logging the call with a fixed message.
     * A null intent is dropped without starting anything.
     */
    static public void safedk_PermissionRequestActivity_startActivity(PermissionRequestActivity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/syratix/bootobb/PermissionRequestActivity;->startActivity(Landroid/content/Intent;)V");        if ( intent == null ) return ;
        activity.startActivity(intent);
    }
}
