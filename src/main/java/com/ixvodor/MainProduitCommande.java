/*
 * Runs the order screen for one product passed in the launching intent. It shows the product image
 * and lets the user set a quantity, pick a delivery date and then a time, and choose a colour and
 * a size when the product offers them. The user also enters the client's name, phone and delivery
 * place. onCreate binds views, loads the personnel into Session, reads the product, then wires
 * listeners, builds the colour and size lists and reads a stored geolocation. Tapping the save
 * card checks the inputs in order, shows a progress dialog and creates a document id. submitOrder
 * then sends two push notifications and writes the order to Firestore under the personnel's
 * country.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.helpers.Helpers;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.adapter.ProductDetailAdapter;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the date-set callback itself so showDatePicker can pass this activity as the
 * listener; the time picker that follows uses an anonymous listener instead.
 */
public class MainProduitCommande extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private ImageView image, plusButton, moinsButton;
    private EditText lieuxInput,clientInput, phoneInput;
    private TextView dateView, localisationView,quantiteView;
    private CardView saveCard;

    /**
     * Starts at 1; the minus button never takes it below 1 and the plus button has no upper bound.
     */
    private int quantity =1;
    private AlertDialog loadingDialog;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    /**
     * Set from the intent extra in loadProduit; image loading, list setup and saving all read it,
     * so it must be set before they run.
     */
    private Produit produit;


    /**
     * These five fields are copied from the inputs or the pickers at save time and go straight
     * into the order map.
     */
    private String lieux;
    private String clientName;
    private String clientPhone;
    /**
     * Null when no stored geolocation exists, in which case the order has no "localisation" key.
     */
    private String geoLocation;
    /**
     * Held as year, then month plus one, then day, joined by dashes with no zero padding.
     */
    private String date;
    // The date picked in the date dialog, kept as date only once a time is picked too.
    private String pickedDate;
    /**
     * Built as hour + "H" + minute with no padding, so 9:05 becomes "9H5".
     */
    private String time;


    //couleur

    private RecyclerView couleurRecycler;
    private ProductDetailAdapter couleurAdapter;
    private List<String> couleurs;
    /**
     * Stays null until a colour card is tapped; saving requires it only when the product lists
     * colours.
     */
    private String selectedCouleur;
    /**
     * Label of the selected colour card, cleared when another colour is chosen so only one card
     * shows its name.
     */
    private TextView selectedCouleurView;

    //taille
    private RecyclerView tailleRecycler;
    private ProductDetailAdapter tailleAdapter;
    private List<String> tailles;
    private String selectedTaille;
    /**
     * Card and label of the selected size, reset to the unselected look when another size is
     * chosen.
     */
    private CardView selectedTailleCard;
    private TextView selectedTailleView;





    /**
     * Loads the product thumbnail URL with Glide; it needs both produit and the image view, so it
     * runs after bindViews and loadProduit.
     */
    private void loadProductImage() {

        Glide.with(getApplicationContext()).load(produit.getThumb())
                .into(image);

    }

    private void setupListeners() {


        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        moinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the quantity at 1 or more.
                if(quantity>1){
                    quantity =quantity-1;
                  quantiteView.setText(""+ quantity);
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantity =quantity+1;
                quantiteView.setText(""+ quantity);

            }
        });

        // Starts a two-step chain: the date dialog, then onDateSet opens the time dialog.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs are read at tap time, so edits made after a failed check are picked up on
                // the next tap.
                lieux =lieuxInput.getText().toString();
                clientPhone =phoneInput.getText().toString();
                clientName =clientInput.getText().toString();


                if(quantity==0){

                    Toast.makeText(MainProduitCommande.this.getApplicationContext(),"La quantite dois ètre supérieur à 0...",Toast.LENGTH_LONG).show();
                    return;
                }

                // Both are set together only in the time callback, so cancelling the time dialog
                // leaves them as they were before.
                if(date==null || time==null){

                    Toast.makeText(MainProduitCommande.this.getApplicationContext(),"Veuillez selectionner la date de livraison...",Toast.LENGTH_LONG).show();
                    return;
                }

                // isEmpty treats only an empty string as missing; a name of spaces passes.
                if(TextUtils.isEmpty(clientName)){

                    Toast.makeText(MainProduitCommande.this.getApplicationContext(),"Veuillez taper le nom du client",Toast.LENGTH_LONG).show();
                    return;
                }


                if(TextUtils.isEmpty(clientPhone)){

                    Toast.makeText(MainProduitCommande.this.getApplicationContext(),"Veuillez taper votre numéro du client...",Toast.LENGTH_LONG).show();
                    return;
                }

                if(TextUtils.isEmpty(lieux)){

                    Toast.makeText(MainProduitCommande.this.getApplicationContext(),"Veuillez taper le lieux de livraison",Toast.LENGTH_LONG).show();
                    return;
                }

                // A colour is required only when the product has a non-empty colour list; the size
                // check below follows the same rule.
                if(produit.getCouleur()!=null && !produit.getCouleur().isEmpty()){

                    if(selectedCouleur==null){

                        Toast.makeText(MainProduitCommande.this,"Veuillez selectionner une couleur...",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if(produit.getTaille()!=null && !produit.getTaille().isEmpty()){

                    if(selectedTaille==null){

                        Toast.makeText(MainProduitCommande.this,"Veuillez selectionner une taille ou numéro...",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                // Dismissed by submitOrder's success or failure listener.
                loadingDialog = Helpers.messages.createProgressDialog(MainProduitCommande.this,"Envoi en cours...");
                loadingDialog.show();

                // Generate a new order id before writing the order
                String id = firestore.collection(Session.personnel.getPays())
                        .document("Commande")
                        .collection("Collection")
                        .document()
                        .getId();
                // The same id becomes the Firestore document id and is also passed to both push
                // notifications.
                submitOrder(id);
            }
        });


    }

    private void showDatePicker() {
        // Opens on today's year, month and day, read from the current calendar.
        DatePickerDialog picker = new DatePickerDialog(MainProduitCommande.this,MainProduitCommande.this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    private void showTimePicker(){

        // Opens at 12:00 in 24-hour mode; i is the hour and i1 the minute.
        TimePickerDialog timePicker = new TimePickerDialog(MainProduitCommande.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // Only now is the picked date committed, so date and time always change together.
                date =pickedDate;
                time =i+"H"+i1;
                // Shows the formatted date, then " à ", then the time.
                dateView.setText( Helpers.dates.formatDate(date)+" à "+time);
            }
        },12,0,true);
        timePicker.show();
    }

    /**
     * Builds horizontal lists only for non-empty colour or size lists; each adapter subclass does
     * its own binding and click handling.
     */
    private void setupRecyclerViews() {


        //couleur
        if(produit.getCouleur()!=null && !produit.getCouleur().isEmpty()){

            // Fills the list that the adapter and its bind method both index by position.
            couleurs.addAll(produit.getCouleur());

            couleurAdapter = new ProductDetailAdapter(MainProduitCommande.this.getApplicationContext(),couleurs){
                @Override
                public void onBindViewHolder(@NonNull ProductDetailViewHolder holder, int position) {

                    String color = couleurs.get(position);

                     applyCardColor(holder.card, color);


                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Acts only when the tapped colour differs from the current one;
                            // tapping the selected colour again does nothing.
                            if(selectedCouleur==null || (selectedCouleur!=null && !selectedCouleur.equals(color))){

                                selectedCouleur = color;
                                holder.label.setText( selectedCouleur);
                                // The label is white on the coloured card, but grey for "Blanche"
                                // so the text stays visible on a white card.
                                holder.label.setTextColor( getResources().getColor(R.color.myWhite));

                                if(color.equals("Blanche")){
                                    holder.label.setTextColor( getResources().getColor(R.color.grey));
                                }

                                // Blanks the previous label so only the new selection shows a
                                // name.
                                if(selectedCouleurView!=null){
                                    selectedCouleurView.setText("");
                                    selectedCouleurView.setTextColor( getResources().getColor(R.color.myWhite));
                                }
                                selectedCouleurView =holder.label;
                            }
                        }
                    });

                }
            };

            couleurRecycler.setHasFixedSize(false);
            couleurRecycler.setLayoutManager(new LinearLayoutManager(MainProduitCommande.this.getApplicationContext(),RecyclerView.HORIZONTAL,false));
            couleurRecycler.setAdapter(couleurAdapter);
        }

        //taille
        if(produit.getTaille()!=null && !produit.getTaille().isEmpty()){

            tailles.addAll(produit.getTaille());

            tailleAdapter = new ProductDetailAdapter(MainProduitCommande.this.getApplicationContext(),tailles){
                @Override
                public void onBindViewHolder(@NonNull ProductDetailViewHolder holder, int position) {

                    String taille = tailles.get(position);

                    // Unselected sizes show a grey label; selecting one turns its label white on
                    // the primary colour.
                    holder.label.setText(taille);
                      holder.label.setTextColor( getResources().getColor(R.color.grey));


                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(selectedTaille==null || (selectedTaille!=null && !selectedTaille.equals(taille))){

                                selectedTaille =taille;


                                holder.label.setTextColor( getResources().getColor(R.color.myWhite));
                                holder.card.setCardBackgroundColor( getResources().getColor(R.color.colorPrimary));


                                // Restores the previously selected size card to grey text on white
                                // before the new one is recorded.
                                if(selectedTailleCard!=null){
                                    selectedTailleView.setTextColor( getResources().getColor(R.color.grey));
                                    selectedTailleCard.setCardBackgroundColor(getResources().getColor(R.color.myWhite));
                                }

                                selectedTailleCard =holder.card;
                                selectedTailleView =holder.label;
                            }
                        }
                    });

                }
            };

            tailleRecycler.setHasFixedSize(false);
            tailleRecycler.setLayoutManager(new LinearLayoutManager(MainProduitCommande.this.getApplicationContext(),RecyclerView.HORIZONTAL,false));
            tailleRecycler.setAdapter(tailleAdapter);
        }


        // The detail container is shown when at least one of the two lists is non-empty.
        if((produit.getCouleur()!=null && !produit.getCouleur().isEmpty())
                || ( produit.getTaille()!=null && !produit.getTaille().isEmpty())){

            findViewById(R.id.llay_detail).setVisibility(View.VISIBLE);
        }

    }

    private void loadGeoLocation() {
        // Reads "geo" and "geoNom" from the private "online_data" preferences; both must be
        // present, though only "geo" is shown and stored.
        SharedPreferences prefs = getSharedPreferences("online_data",MODE_PRIVATE);
        String geo = prefs.getString("geo",null);
        String geoNom = prefs.getString("geoNom",null);
        if(geo!=null && geoNom!=null){

            geoLocation =geo;
            localisationView.setText(geo);
        }else{

            geoLocation =null;
            // Placeholder text asking for the client's location when nothing is stored.
            localisationView.setText("Envoyer la localisation du client");
        }
    }

    private void loadProduit() {
        // The extra must be a Produit.
        produit = (Produit)getIntent().getSerializableExtra("produit");

    }

    /**
     * Besides finding views, it creates the Firebase instances and the empty colour and size lists
     * that setupRecyclerViews fills, so it must run first.
     */
    private void bindViews() {

        lieuxInput =findViewById(R.id.et_lieuxLivraison);
        clientInput =findViewById(R.id.et_client);
        phoneInput =findViewById(R.id.et_phone);


        TextView produit = findViewById(R.id.tv_produit);
        plusButton =findViewById(R.id.iv_plus);
        moinsButton =findViewById(R.id.iv_mois);
        quantiteView =findViewById(R.id.tv_quantite);
        dateView =findViewById(R.id.tv_dateLivraison);
        saveCard =findViewById(R.id.cv_enregistrer);
        image =findViewById(R.id.iv_image);
        TextView text1 =findViewById(R.id.tv_text1);
        TextView text2 =findViewById(R.id.tv_text2);

        localisationView =findViewById(R.id.tv_localisation);

        couleurRecycler =findViewById(R.id.recycler_couleur);
        tailleRecycler =findViewById(R.id.recycler_taille);


        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        couleurs =new ArrayList<>();
        tailles =new ArrayList<>();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_produit_commande);
        AppUtils.tintStatusBar(MainProduitCommande.this,getWindow(),R.color.custumGreyDark);

        // The order matters: views and lists first, then personnel and product, then everything
        // that reads them.
        bindViews();

        // Fills Session.personnel, whose country, names and ids are read when saving.
        AppUtils.loadPersonnelFromPrefs(MainProduitCommande.this);
        loadProduit();
        loadProductImage();
        setupListeners();
        setupRecyclerViews();
        loadGeoLocation();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 21 and RESULT_OK makes the screen re-read the stored
        // geolocation, refreshing both the label and geoLocation.
        if(requestCode==21 && resultCode==RESULT_OK){
           loadGeoLocation();
        }
    }

    private void submitOrder(String id) {


        // Both notifications are sent before the Firestore write starts: one to an administrator
        // receiver, one to the recruiter uid from Session.
        AppUtils.sendPushToReceiver("admin@store.example","Commande","Administrateur",id,Session.personnel.getPays()+": Nouvelle commande","Vous avez recu une nouvelle commande");
        AppUtils.sendPushToReceiver(Session.personnel.getUidRecruteur(),"Commande","Recruteur",id,"Nouvelle commande",Session.personnel.getNom()+" a passer une commande");


        // Gathers the product, quantity, client, seller and recruiter details plus the delivery
        // date, time and place.
        Map<String,Object> map =new HashMap<>();
        map.put("id", id);
        map.put("image", produit.getThumb());
        map.put("nom", produit.getNom());
        map.put("prix", produit.getPrixCom() );
        map.put("quantite", quantity);
        map.put("commission", produit.getCommission());
        map.put("client", clientName);
        map.put("client_number", clientPhone);
        // uid and commercial_id both hold the signed-in user's uid.
        map.put("uid", auth.getCurrentUser().getUid());
        map.put("commercial", Session.personnel.getNom());
        map.put("commercial_number", Session.personnel.getPhone());
        map.put("commercial_id", auth.getCurrentUser().getUid());
        map.put("recruteur_id", Session.personnel.getUidRecruteur());
        map.put("payement_number", Session.personnel.getPayement_number());
        map.put("identifiant", Session.personnel.getIdentifiantRecruteur());
        map.put("identifiantName", Session.personnel.getNomRecruteur());
        map.put("date",date);
        map.put("heure",time);
        map.put("lieux",lieux);
        // "parent" is stored explicitly as null.
        map.put("parent",null);

        // Size, colour and localisation are added only when set, so the document lacks those keys
        // otherwise.
        if(selectedTaille!=null) map.put("taille", selectedTaille);
        if(selectedCouleur!=null) map.put("couleur", selectedCouleur);
        if(geoLocation!=null) map.put("localisation", geoLocation);

        // The server fills in the timestamp when the write is applied.
        map.put("timestamp", FieldValue.serverTimestamp());

        // Same country/Commande/Collection path used to make the id; set writes the whole map to
        // that document.
        firestore.collection(Session.personnel.getPays())
                .document("Commande")
                .collection("Collection")
                .document(id)
                .set(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {

                        // Also closes the product detail screen through its static instance, if it
                        // is open.
                        if(MainProduitDetail.instance!=null){
                            MainProduitDetail.instance.finish();
                        }

                        MainMenu menu = MainMenu.instance;

                        loadingDialog.dismiss();
                        finish();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the screen stays open with its inputs, so the user can tap
                        // save again.
                        loadingDialog.dismiss();
                        Toast.makeText(MainProduitCommande.this, "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Maps a French colour name to a card background; a name not in the switch leaves the
     * background unchanged.
     */
    private void applyCardColor(CardView view , String color) {

          Resources resources = getResources();

          switch (color){

              case "Rouge":
               view.setCardBackgroundColor( resources.getColor(R.color.myRed));
                  break;
                  
              case "Jaune":
                  view.setCardBackgroundColor( resources.getColor(R.color.myYellow));
                  break;

              case "Vert":
                  view.setCardBackgroundColor( resources.getColor(R.color.myGreen));
                  break;
                  
              case "Bleu":
                  view.setCardBackgroundColor( resources.getColor(R.color.myBlue));
                  break;
                  
              case "Orange":
                  view.setCardBackgroundColor( resources.getColor(R.color.myOrange));
                  break;
                  
              case "Noir":
                  view.setCardBackgroundColor( resources.getColor(android.R.color.black));
                  break;

              case "Blanche":
                  view.setCardBackgroundColor( resources.getColor(R.color.myWhite));
                  break;
              
              case "Rose":
                  view.setCardBackgroundColor( resources.getColor(R.color.myRose));
                  break;

              case "Violet":
                  view.setCardBackgroundColor( resources.getColor(R.color.myViolet));
                  break;

              case "Grise":
                  view.setCardBackgroundColor( resources.getColor(R.color.grey));
                  break;
                  
              case "Cafe":
                  view.setCardBackgroundColor( resources.getColor(R.color.colorPrimary));
                    break;
              
              default:
                return;
          }


        
    }

    /**
     * The month arrives zero-based, from 0 for January to 11 for December.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        String text="";
        if(month==0) text="Janvier";
        if(month==1) text="Février";
        if(month==2) text="Mars";
        if(month==3) text="Avril";
        if(month==4) text="Mai";
        if(month==5) text="Juin";
        if(month==6) text="Juillet";
        if(month==7) text="Août";
        if(month==8) text="Septembre";
        if(month==9) text="Octobre";
        if(month==10) text="Novembre";
        if(month==11) text="Decembre";

        // Adds one to the month, so month index 11 and day 25 give year + "-12-25"; only this
        // value moves forward.
        pickedDate =year+"-"+ (month+1)+"-"+dayOfMonth;
        String result = dayOfMonth+" "+text+" "+year;


        // Every date pick opens the time dialog, and the date is committed only once a time is set
        // there.
        showTimePicker();



    }
}
