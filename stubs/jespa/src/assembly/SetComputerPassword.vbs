' Part of the stand-in of the third-party NTLM library: sets the password of a computer account
' in Active Directory, for use as the NTLM service account.
' Usage: cscript SetComputerPassword.vbs <computer account name> <password>
Option Explicit

Dim args, rootDSE, search, account
Set args = WScript.Arguments
If args.Count <> 2 Then
    WScript.Echo "Usage: cscript SetComputerPassword.vbs <computer account name> <password>"
    WScript.Quit 1
End If

' Find the computer account in the current domain
Set rootDSE = GetObject("LDAP://RootDSE")
Set search = CreateObject("ADODB.Connection")
search.Provider = "ADsDSOObject"
search.Open "Active Directory Provider"
Dim result
Set result = search.Execute("<LDAP://" & rootDSE.Get("defaultNamingContext") & ">;(&(objectCategory=computer)(sAMAccountName=" & args(0) & "$));ADsPath;subtree")
If result.EOF Then
    WScript.Echo "Computer account " & args(0) & " not found"
    WScript.Quit 1
End If

Set account = GetObject(result.Fields("ADsPath").Value)
account.SetPassword args(1)
WScript.Echo "Password of " & args(0) & "$ set"
