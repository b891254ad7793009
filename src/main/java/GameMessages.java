public final class GameMessages
{

public static final String [] messages =
{
// 0: RENT
"RENT",

// 1: Site
"Site",

// 2: BUILD COST
"BUILD COST",

// 3: Value
"Value",

// 4: Repayment cost
"Repayment cost",

// 5: MORTGAGE
"MORTGAGE",

// 6: Currency symbol
"\u00A3",

// 7: Thousands separator
",",


// 8: 10
"10",

// 9: Add CPU Player
"Add CPU Player",



// 10: Yes
"Yes",

// 11: No
"No",

// 12: Player Name
"Player Name",

//13: %1, select the token you wish to use.
"%1, select the token you wish to use.",

// 14: Car
"Car",

//15: Iron
"Iron",

// 16: Dog
"Dog",

// 17: Wheelbarrow
"Wheelbarrow",

// 18: Thimble
"Thimble",

// 19: Cannon
"Cannon",

// 20: Boot
"Boot",

// 21: Ship
"Ship",

// 22: Horse and Rider
"Horse and Rider",

// 23: Top Hat
"Top Hat",



// 24: Start Game
"Start Game",

// 25: Add Player
"Add Player",

// 26: Roll Dice
"Roll Dice",

// 27: Raise Capital
"Raise Capital",

// 28: Trade Assets
"Trade Assets",

// 29: Build Houses
"Build Houses",

// 30: Overview
"Overview",

// 31: 'Get Out Free'
"'Get Out Free'",

// 32: Pay \u00A350 Fine
"Pay \u00A350 Fine",

// 33: Pay Debt
"Pay Debt",

// 34: Cancel
"Cancel",

// 35: OK
"OK",

// 36: View Players
"View Players",


// Player names	37-56

// 37
"Bob",

// 38
"Vic",

// 39
"Sy",

// 40
"Ben",

// 41
"Linzi",

// 42
"Dan",

// 43
"Yvet",

// 44
"Mark",

// 45
"Tag",

// 46
"Bill",

// 47
"Tony",

// 48
"Karl",

// 49
"Cain",

// 50
"Jack",

// 51
"Jill",

// 52
"Pan",

// 53
"Zeus",

// 54
"Odin",

// 55
"Manny",

// 56
"Steve",

// 57: Back
"Back",



// 58: Delete Player
"Delete Player",

// 59: %1 has been deleted
"%1 has been deleted.",






// 60: 1500
"1500",

// 61: Press '2'
"Press '2'",

// 62: 200
"200",



// 63
"Do you wish to purchase %1 for %2? You currently have %3.#No other properties in this group are owned by any players.",

// 64
"%1 (the %2) now owns %3.",

// 65
"%1 (the %2) rolled a double!#Play again.",

// 66: (CPU)
"(CPU)",

// 67: In Jail
"In Jail",

// 68: Double!
"Double!",

// 69
"You have completed this set and can now build on them.",

// 70: MORTGAGED
"MORTGAGED",

// 71
"%1 (the %2), it's your turn.#You currently have %3.",

// 72
"%1 (the %2) owes the bank %3",

// 73
"%1 (the %2) owes %3 (the %4) %5",

// 74
"You've rolled three doubles!#Go to jail.",

// 75
"Go to jail.",

// 76
"%1 (the %2) owns this property, but it is mortgaged. You owe nothing.",

// 77
"You have had three goes in jail. You must pay \u00A350 to leave jail.",



// 78: 50
"50",


// 79: You have
"You have",

// 80: You owe
"You owe",

// 81
"You've thrown a double!#You're out of jail.",

// 82
"You haven't thrown a double.#You're still in jail.",

// 83
"You're out of jail.",

// 84
"Collect \u00A3200 salary",


// 85
"You've sold %1 %2 for %3.#You now have %4.",
		// 86: house
		"house",
		// 87: houses
		"houses",
		// 88: hotel
		"hotel",
		// 89: hotels
		"hotels",

// 90
"You've sold %1 %2 and %3 %4 for %5.#You now have %6.",

// 91: Mortgage property
"Mortgage property",

// 92: Sell House
"Sell House",

// 93: Sell All Houses
"Sell All Houses",

// 94: Sell Hotel
"Sell Hotel",

// 95: Sell All Hotels
"Sell All Hotels",

// 96: Sell All Buildings
"Sell All Buildings",

// 97: Unmortgage Property
"Unmortgage Property",

// 98: Build House
"Build House",

// 99: Build House Per Prop.
"Build House Per Prop.",

// 100: Build Max Houses
"Build Max Houses",

// 101: Build Hotel
"Build Hotel",

// 102: Build Max Hotels
"Build Max Hotels",





// 103
"You've bought %1 %2 for %3.#You now have %4.",

// 104
"You've bought %1 %2 and %3 %4 for %5.#You now have %6.",

// 105
"You've unmortgaged this property for %1.#You now have %2.",

// 106
"You've mortgaged this property for %1.#You now have %2.",






// 107: View Properties
"View Properties",

// 108
"You have %1 %2 and %3 %4. Total bill is %5.",



// 109: Take a "Chance"
"Take a \"Chance\"",

// 110
"%1 (the %2) owes %3 (the %4) \u00A310 birthday money.",

// 111
"Cash: %1#Net Worth: %2#Number of properties: %3#(mortgaged: %4)#Number of houses: %5#Number of hotels: %6",



// 112: View Board
"View Board",



// 113: Start Bid
"Start Bid",

// 114: Raise Bid
"Raise Bid",

// 115: Skip Bid
"Skip Bid",

// 116: Leave Auction
"Leave Auction",

// 117
"%1 (the %2)#%3 is up for auction.#Do you want to start the bidding?",

// 118
"%1 (the %2)#%3 is up for auction.#%4 (the %5) has the highest bid of %6.#Do you want to bid?",

// 119
"%1 (the %2)#%3#Use 9 and 7 to increase and decrease your bid.",

// 120
"%1 (the %2) needs to raise %3 capital to complete the purchase of %4.",

// 121
"%1 (the %2)#You do not have enough cash to pay your debt. You own no properties or 'Get out of jail free' cards that can be traded.#You are bankrupt!",

// 122
"%1 (the %2) cannot afford to buy %3.#It will now be auctioned.",

// 123
"%1 (the %2)#You are the winner!",


// 124: Trade with Player
"Trade with Player",


// 125: View Player List
"View Player List",

// 126: View Player Details
"View Player Details",

// 127: No items
"No items",

// 128: Debt:
"Debt:",

// 129: Change Cash
"Change Cash",

// 130: Add Property
"Add Property",

// 131: Remove Property
"Remove Property",

// 132: Add Card
"Add Card",

// 133: Remove Card
"Remove Card",

// 134: Accept
"Accept",




// 135	%1#Use 9 and 7 to increase and decrease the cash amount.
"%1#Use 9 and 7 to increase and decrease the cash amount.",

// 136: Cash:
"Cash:",



// 137: (M)
"(M)",




// 138: Get Out of Jail Free Card
"Get Out of Jail Free Card",

// 139
"%1 (the %2)#A trade has been set up between you and %3 (the %4). Check the deal, modify it and either accept it or reject it.",



// 140
"%1 (the %2)#%3 (the %4) has rejected your offer.",

// 141
"The deal between %1 (the %2) and %3 (the %4) has been accepted.",

// 142: Reject
"Reject",

// 143
"%1 (the %2) has been added to the game.",

// 144
"%1 has been added to the game.",



// 145
"%1 (the %2)#You have just purchased %3 and it is mortgaged (the 10% transfer fee has already been paid). Do you wish to unmortgage it now for %4? (Unmortgaging later will cost an extra 10%.)",

// 146: Make Offer
"Make Offer",

// 147
"%1 (the %2)#You need to pay %3 in mortgaged property transfer fees",




// 148: Unmortgage Prop.
"Unmortgage Prop.",




// 149
"Do you wish to purchase %1 for %2? You currently have %3.#%4 (the %5) owns %6.",

// 150
"Do you wish to purchase %1 for %2? You currently have %3.#%4 (the %5) owns %6.#%7 (the %8) owns %9.",

// 151
"Do you wish to purchase %1 for %2? You currently have %3.#%4 (the %5) owns %6.#%7 (the %8) owns %9.#%a (the %b) owns %c.",


// 152
"Press 4 or 6 at any time to view available key presses.",



// 153
"You have a saved game in memory. Do you wish to resume it or start a new game and lose the previous game data?",

// 154: Resume Game
"Resume Game",

// 155: New Game
"New Game",




// 156
"Select type of game to play:##Standard Game#Play using the standard rules.##Quick Game#After the second player bankrupts, the richest player wins.##Time Limit#The richest player after time limit expires is the winner.",


// 157: Standard
"Standard",

// 158: Quick
"Quick",

// 159: Timed
"Timed",



// 160
"Game Time#%1 minutes#Use 9 and 7 to increase and decrease the game time.",

// 161
"Time Up!#%1 (the %2)#You are the winner!",

// 162
"Quick game over!#%1 (the %2)#You are the winner!",

// 163: The Bank
"The Bank",

// 164
"You don't have enough cash to pay this debt. You must raise some capital to pay the debt.",








// 165: View Credits
"View Credits",

// 166
"MONOPOLY (c) 2004 Example Toys Inc. Licensing by Example Toys Consumer Products. All Rights Reserved.#Produced and published by Sample Mobile under licence from Demo Games.#Developed by Studio Sample.#Programmed by John Doe.#Ported by Jane Roe, Alex Poe, Sam Moe and Kim Lee.#Version: %1#For further information please go to: www.publisher.example",




// 167: New Game
"New Game",

// 168: Exit
"Exit",

// 169: Quit Game
"Quit Game",

// 170
"Do you really want to quit this game?",

// 171
"Licensing by:",

// 172: Consumer Products
"Consumer Products",

// 173
"Error#Failed to load saved game.",

// 174
"Please wait.#Loading saved game.",

// 175: Start Game
"Start Game#Start playing.",

// 176: Add Player
"Add Player#Add a player to the game.",

// 177: Add CPU Player
"Add CPU Player#Add a computer player to the game.",

// 178: View players
"View Players#List all players. Players can be deleted from the list.",

// 179: CPU Trading
"CPU Trading",

// 180: Please Wait
"Please Wait",

// 181: View Owned Props
"View Owned Props",

// 182
"No properties are owned by this player.",

// 183: ???
"???",

// 184: Pay \u00A310 Fine
"Pay \u00A310 Fine",

// 185: Paused.
"Paused.",

// 186: Press '2'
"Press '2'",

// 187: Turn sound on
"Turn sound on",

// 188: Turn sound off
"Turn sound off",

};
}
