[playlist]
File1=http://127.0.0.1:8731/bells/small.wav
Title1=Small bell
Length1=-1
File2=http://127.0.0.1:8731/bells/large.wav
Title2=Large bell
Length2=-1
NumberOfEntries=2
Version=2
